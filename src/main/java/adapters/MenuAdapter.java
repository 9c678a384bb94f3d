/*
 * Binds a list of EKeyValuePair entries to menu rows, showing each pair's Key as the label and its
 * Value as the image resource. getView reuses rows through a ViewHolder kept in the view's tag.
 */
package adapters;

import aloof.peddle.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import entities.EKeyValuePair;

import java.util.List;

public class MenuAdapter extends BaseAdapter
{
    Context context;
    /**
     * The wildcard type lets callers pass a list of any EKeyValuePair subclass, and the adapter
     * only reads from it.
     */
    private List<? extends EKeyValuePair> menuItems = null;
	LayoutInflater inflater;
	ViewHolder holder =null;
    
    public MenuAdapter(Context context, List<? extends EKeyValuePair> menuItems)
    {
        this.context =  context;
        this.menuItems = menuItems;
        inflater = LayoutInflater.from(context);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent ) 
    {
    	if (convertView == null) {
    		convertView = inflater.inflate(R.layout.gen_menu_adapter, parent, false);
    		holder = new ViewHolder();
    		holder.image = (ImageView) convertView.findViewById(R.id.menu_item_image);
    		holder.text = (TextView) convertView.findViewById(R.id.menu_item_label);
    	} else {
    		holder = (ViewHolder) convertView.getTag();
    	}

    	EKeyValuePair item = menuItems.get(position);
        // Value must hold an Integer drawable resource id, because any other type fails this cast
        // with a ClassCastException.
        holder.image.setImageResource((Integer)item.Value);
        holder.text.setText(item.Key);
        convertView.setTag(holder);
        return convertView;
    }
    
    @Override
    public int getCount() 
    {
        return menuItems.size();
    }
    
    @Override
    public EKeyValuePair getItem(int position) 
    {
        return menuItems.get(position);
    }
    
    @Override
    public long getItemId(int position) 
    {
        // The position serves as the id.
        return position;
    }
    
    private class ViewHolder {
    	private ImageView image = null;
    	private TextView text = null;
    }
}
