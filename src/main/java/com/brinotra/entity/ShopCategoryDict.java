/*
 * Holds a fixed two-level dictionary of shop categories: twelve top-level integer codes mapped to
 * names, and for each of those codes a table of subcategory codes and names. A single lazily
 * created shared instance fills both tables in its private constructor, and nothing in the class
 * changes them afterward. Callers obtain it through getInstance and then read either level as a
 * list of small maps, each with an "id" entry and a "name" entry.
 */
package com.brinotra.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * title:商铺分类字典
 *
 */
public class ShopCategoryDict {
    /**
     * Created on the first getInstance call and reused for the life of the class.
     */
    private static ShopCategoryDict single = null;
    
    private Hashtable<Integer, String> shopCategory = new Hashtable<Integer, String>();
    /**
     * Keyed by the same top-level codes as shopCategory; every top-level code has an entry, though
     * the one for 170 is empty.
     */
    private Hashtable<Integer, Hashtable<Integer, String>> shopSubcategory;
    
    

    /**
     * Synchronized on the class so that two threads calling this at once cannot both see null and
     * build separate instances.
     */
    public synchronized static ShopCategoryDict getInstance() {
      if (single == null) {
        single = new ShopCategoryDict();
      }

      return single;
    }
    
    /**
     * Builds a fresh list on each call, one map per top-level code, with id as an Integer and name
     * as its String; the order follows the Hashtable's key iteration, which need not match the
     * insertion order in the constructor or numeric order.
     */
    public List<HashMap<String, Object>> getShopCategory(){
    	List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    	
    	Iterator<Integer> it = shopCategory.keySet().iterator();
    	
    	while(it.hasNext()){
    		// Unboxing the Integer key to int cannot fail here because Hashtable rejects null
    		// keys.
    		int key = it.next();  		
    		HashMap<String, Object> hm = new HashMap<String, Object>();
    		hm.put("id", key);
    		hm.put("name", shopCategory.get(key));
    		items.add(hm);
    		
    	}
    	
    	return items;
    	
    }
    
    /**
     * id must be one of the twelve top-level codes: for any other value get returns null and the
     * keySet call throws NullPointerException. For id 130 the result has three maps with ids 13001
     * to 13003; for 170 it is an empty list.
     */
    public List<HashMap<String, Object>> getShopSubCategoryByID(int id){
    	
    	Hashtable<Integer, String> ht = shopSubcategory.get(id);
    	
    	List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    	
    	Iterator<Integer> it = ht.keySet().iterator();
    	
    	while(it.hasNext()){
    		int key = it.next();  		
    		HashMap<String, Object> hm = new HashMap<String, Object>();
    		hm.put("id", key);
    		// ht.get cannot return null here because every key comes from ht itself and Hashtable
    		// holds no null values.
    		String name = ht.get(key);
    		hm.put("name", name);
    		items.add(hm);
    		
    	}
    	
    	return items;
    	
    }
    
    
    
    

    /**
     * Subcategory codes are the parent code times 100 plus a running number from 1, so 110 gives
     * 11001 to 11005 and 135 gives 13501. Keep that scheme when adding entries, and put each new
     * table into shopSubcategory under its parent code, or getShopSubCategoryByID will throw for
     * that parent.
     */
    private ShopCategoryDict() {
    	shopCategory.put(100, "百货");
        shopCategory.put(110, "超市/便利店");
        shopCategory.put(120, "化妆品/个人护理");
        shopCategory.put(130, "服装");
        shopCategory.put(135, "鞋包");
        shopCategory.put(140, "数码音像");
        shopCategory.put(150, "生活创意");
        shopCategory.put(160, "饰品");
        shopCategory.put(170, "餐饮");
        shopCategory.put(180, "休闲娱乐");
        shopCategory.put(190, "儿童");
        shopCategory.put(200, "配套服务");

        // Assigned here rather than at its declaration, so this line must come before the puts
        // below.
        shopSubcategory = new Hashtable<Integer, Hashtable<Integer, String>>();

        //百货
        Hashtable<Integer, String> dictShopping = new Hashtable<Integer, String>();
        dictShopping.put(10001, "百货");
        dictShopping.put(10002, "OUTLETS");
        shopSubcategory.put(100, dictShopping);

        //超市/便利店 
        Hashtable<Integer, String> dictSupermarket = new Hashtable<Integer, String>();
        dictSupermarket.put(11001, "超市");
        dictSupermarket.put(11002, "便利店");
        dictSupermarket.put(11003, "食品店");
        dictSupermarket.put(11004, "烟酒茶");
        dictSupermarket.put(11005, "零食");
        shopSubcategory.put(110, dictSupermarket);

        //化妆品/个人护理 
        Hashtable<Integer, String> dictCosmetic = new Hashtable<Integer, String>();
        dictCosmetic.put(12001, "药品/保健品");
        dictCosmetic.put(12002, "化妆品/个人护理");
        shopSubcategory.put(120, dictCosmetic);

        //服装 
        Hashtable<Integer, String> dictClothing = new Hashtable<Integer, String>();
        dictClothing.put(13001, "服装");
        dictClothing.put(13002, "运动户外");
        dictClothing.put(13003, "健身器材");
        shopSubcategory.put(130, dictClothing);

        //鞋包 
        Hashtable<Integer, String> dictShoesAndBags = new Hashtable<Integer, String>();
        dictShoesAndBags.put(13501, "鞋包");
        shopSubcategory.put(135, dictShoesAndBags);

        //数码音像 
        Hashtable<Integer, String> dictDigital = new Hashtable<Integer, String>();
        dictDigital.put(14001, "图书/音像制品");
        dictDigital.put(14002, "家电");
        dictDigital.put(14003, "电子数码/音响");
        shopSubcategory.put(140, dictDigital);

        //生活创意 
        Hashtable<Integer, String> dictCreativeLife = new Hashtable<Integer, String>();
        dictCreativeLife.put(15001, "家具建材");
        dictCreativeLife.put(15002, "礼品/工艺品");
        dictCreativeLife.put(15003, "家居饰品");
        dictCreativeLife.put(15004, "鲜花");
        shopSubcategory.put(150, dictCreativeLife);

        //饰品 
        Hashtable<Integer, String> dictAccessories = new Hashtable<Integer, String>();
        dictAccessories.put(16001, "珠宝/饰品");
        dictAccessories.put(16002, "钟表");
        dictAccessories.put(16003, "眼镜");
        shopSubcategory.put(160, dictAccessories);

        //餐饮
        Hashtable<Integer, String> dictRepast = new Hashtable<Integer, String>();
        // Code 170 gets an empty table, so its subcategory lookup returns an empty list instead of
        // throwing.
        shopSubcategory.put(170, dictRepast);

        //休闲娱乐
        Hashtable<Integer, String> dictRecreation = new Hashtable<Integer, String>();
        dictRecreation.put(18001, "KTV");
        dictRecreation.put(18002, "夜总会");
        dictRecreation.put(18003, "电影院");
        dictRecreation.put(18004, "剧场");
        dictRecreation.put(18005, "文化艺术");
        dictRecreation.put(18006, "酒吧");
        dictRecreation.put(18007, "茶馆");
        dictRecreation.put(18008, "棋牌室");
        dictRecreation.put(18009, "足疗");
        dictRecreation.put(18010, "洗浴");
        dictRecreation.put(18011, "美容SPA");
        dictRecreation.put(18012, "电玩");
        dictRecreation.put(18013, "桌球");
        dictRecreation.put(18014, "桌游");
        dictRecreation.put(18015, "DIY手工坊");
        dictRecreation.put(18016, "运动健身");
        shopSubcategory.put(180, dictRecreation);

        //儿童
        Hashtable<Integer, String> dictChild = new Hashtable<Integer, String>();
        dictChild.put(19001, "儿童娱乐游艺");
        dictChild.put(19002, "儿童服饰/用品");
        dictChild.put(19003, "儿童摄影");
        dictChild.put(19004, "儿童早教/培训");
        dictChild.put(19005, "玩具");
        shopSubcategory.put(190, dictChild);

        //配套服务
        Hashtable<Integer, String> dictAncillaryServices = new Hashtable<Integer, String>();
        dictAncillaryServices.put(20001, "银行");
        dictAncillaryServices.put(20002, "电信服务");
        dictAncillaryServices.put(20003, "邮政");
        dictAncillaryServices.put(20004, "成人培训");
        dictAncillaryServices.put(20005, "干洗");
        dictAncillaryServices.put(20006, "皮具保养");
        dictAncillaryServices.put(20007, "洗车");
        dictAncillaryServices.put(20008,"宠物");
        dictAncillaryServices.put(20009, "摄影/冲印");
        dictAncillaryServices.put(20010, "旅行社");
        dictAncillaryServices.put(20011, "美发美甲");
        dictAncillaryServices.put(20012, "整形");
        dictAncillaryServices.put(20013, "齿科");
        dictAncillaryServices.put(20014, "体检");
        shopSubcategory.put(200, dictAncillaryServices);
    }
}
