/*
 * Keeps the application-wide cart list of JSON items and the totals bar in step.
 * setShoppingCartInfo parses a ten-field "@" string, then either appends a new item or removes
 * every item with the same cid and did, stores the list back and refreshes the bar.
 * refreshShoppingCart sums p × nb and nb over the list, writes both, and hides the bar when the
 * count is zero.
 */
package com.brinotra.activity.dining;

import android.view.View;
import android.widget.TextView;

import com.brinotra.activity.BrinotraApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuUtil {
	
	/**
	 * info fields in order: cid, did, name, u, pid, n, p, nb, isAdd, price.
	 */
	public void setShoppingCartInfo(View shoppingCart,TextView number,TextView priceText,String info){
		
		// When no shared list exists a new one is started; it is stored as the shared list below.
		List<JSONObject> list = null;
		if(BrinotraApplication.getInstance().shoppingCarList != null){
			list = BrinotraApplication.getInstance().shoppingCarList;
		}else{
			list = new ArrayList<JSONObject>();
		}
	
		String[] infoArr = info.split("@");
		String cid = infoArr[0];
		String did = infoArr[1];
		String name = infoArr[2];
		String u = infoArr[3];
		String pid = infoArr[4];
		String n = infoArr[5];
		String p = infoArr[6];
		String nb = infoArr[7];
		String isAdd = infoArr[8];
		String price = infoArr[9];
		JSONObject obj =new JSONObject();
		try {
			obj.put("cid", cid);
			obj.put("did", did);
			obj.put("name", name);
			obj.put("u", u);
			obj.put("pid", pid);
			obj.put("n", n);
			obj.put("p", p);
			obj.put("nb", nb);
			obj.put("price", price);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Adding the same cid and did twice gives two entries. Removal drops all matches,
		// iterating backwards so that remove(i) does not skip the next item.
		if(isAdd.equals("true")){//添加
			list.add(obj);
		}else{//删除
			for(int i=list.size()-1;i>=0;i--){
				JSONObject temp = list.get(i);
				try {
					if(cid.equals(temp.getString("cid")) && did.equals(temp.getString("did"))){
						list.remove(i);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		BrinotraApplication.getInstance().shoppingCarList = list;
		refreshShoppingCart(shoppingCart, number, priceText);
	}
	
	/**
	 * Does nothing when the shared list is null. For example, items with p "12", nb "2" and p "5",
	 * nb "1" show "￥29.0" and "3". Only JSONException is caught, so a non-numeric p or nb throws
	 * out of this method.
	 */
	public void refreshShoppingCart(View shoppingCart,TextView shoppingNumber,TextView shoppingPrice){
		List<JSONObject> list = null;
		if(BrinotraApplication.getInstance().shoppingCarList != null){
			list = BrinotraApplication.getInstance().shoppingCarList;
			float f = 0;
			int number = 0;
			try {
				for(int i=0;i<list.size();i++){
					JSONObject temp = list.get(i);
					f = f + Float.parseFloat(temp.getString("p"))*(Integer.parseInt(temp.getString("nb")));
					number = number+(Integer.parseInt(temp.getString("nb")));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} 
			shoppingPrice.setText("￥"+f);
			shoppingNumber.setText(number+"");
			if(number>0){
				shoppingCart.setVisibility(View.VISIBLE);
			}else{
				shoppingCart.setVisibility(View.GONE);
			}
		}
	}

}
