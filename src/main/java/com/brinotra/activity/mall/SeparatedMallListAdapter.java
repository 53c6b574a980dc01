/*
 * Joins several list adapters into one list, each section preceded by a header row, in the order
 * sections were added. A section takes its item count plus one rows, and the position methods walk
 * the sections subtracting each size until the position falls inside one. Header rows come from
 * the headers adapter, indexed by section number, and use view type 0; each child's view types are
 * shifted past those of earlier sections.
 */
package com.brinotra.activity.mall;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.brinotra.activity.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class SeparatedMallListAdapter extends BaseAdapter {  
	   
    /**
     * Insertion order of this map fixes section order. Adding a name already present keeps its
     * first place and replaces its adapter, while headers receives another entry.
     */
    public final Map<String, BaseAdapter> sections = new LinkedHashMap<String, BaseAdapter>();  
    public final static int TYPE_SECTION_HEADER = 0;  
  
    public MallListHeaderAdapter headers;  
    private Context mContext;
    public SeparatedMallListAdapter(Context context) {  
    	mContext = context;
        headers = new MallListHeaderAdapter(mContext, new ArrayList<>(), R.layout.mall_malllist_group_header);  
    }  
  
    public void addSection(String section, BaseAdapter adapter) {  
        this.headers.add(section);  
        this.sections.put(section, adapter);  
    }  
  
    /**
     * With section A of 2 items and B of 3, position 4 skips A's 3 rows to become 1, the first row
     * of B, so B.getItem(0) is returned. Past the last row the result is null.
     */
    public Object getItem(int position) {  
        for (Object section : this.sections.keySet()) {  
            BaseAdapter adapter = sections.get(section);  
            int size = adapter.getCount() + 1;  
    
            if (position == 0)  
                return (section);  
            if (position < size)  
                return (adapter.getItem(position - 1));  
    
            position -= size;  
        }  
        return (null);  
    }  
  
    public int getCount() {  
    	
        int total = 0;  
        for (BaseAdapter adapter : this.sections.values())  
            total += adapter.getCount() + 1;  
        return (total);  
    }  
  
    @Override  
    public int getViewTypeCount() {  
        // One type for headers plus every type of each child adapter.
        int total = 1;  
        for (BaseAdapter adapter : this.sections.values())  
            total += adapter.getViewTypeCount();  
        return (total);  
    }  
  
    @Override  
    public int getItemViewType(int position) {  
        // Child types start at 1, after the header type; if A has one type and B two, B's rows get
        // types 2 and 3.
        int type = 1;  
        for (Object section : this.sections.keySet()) {  
            BaseAdapter adapter = sections.get(section);  
            int size = adapter.getCount() + 1;  
  
            if (position == 0)  
                return (TYPE_SECTION_HEADER);  
            if (position < size)  
                return (type + adapter.getItemViewType(position - 1));  
  
            position -= size;  
            type += adapter.getViewTypeCount();  
        }  
        return (-1);  
    }  
  
    public boolean areAllItemsSelectable() {  
        return (false);  
    }  

    @Override
    public boolean areAllItemsEnabled() {
        return (false);
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked or selected.
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }
  
    @Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
        int sectionnum = 0;  
        for (Object section : this.sections.keySet()) {  
            BaseAdapter adapter = sections.get(section);  
            int size = adapter.getCount() + 1;  
    
            // sectionnum counts the sections passed, so it indexes the header title matching this
            // section.
            if (position == 0)  
                return (headers.getView(sectionnum, convertView, parent));  
            if (position < size)  
                return (adapter.getView(position - 1, convertView, parent));  
    
            position -= size;  
            sectionnum++;  
        }  
        return (null);  
    }  
    
    /**
     * The id is the flat list position, header rows included.
     */
    public long getItemId(int position) {  
        return (position);  
    }  

}
