/*
 * Lets the user pick one POI category as the current map layer, from a flat list of VIP categories
 * or from an expandable list of groups filtered to the categories enabled for the current scale
 * (city or whole country). Each adapter keeps its own checked position, and each click handler
 * updates both so they mark the same category; clearing one clears the other. __FilterList must
 * run before the adapters are built and before any position lookup, because those read m_groups
 * and m_VIPcategories. On the Map button or Back, _GetSelected turns the checked positions into a
 * SelectedLayer on BGMapsApp.sInstance.m_currentLayer, and the activity finishes with RESULT_OK.
 */
package com.mirivo.bgmaps.POI;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirivo.bgmaps.BGMapsApp;
import com.mirivo.bgmaps.K3.SelectedLayer;
import com.mirivo.bgmaps.R;
import com.mirivo.bgmaps.develop.K_log;

import java.util.ArrayList;
import java.util.List;

public class SelectLayers extends ExpandableListActivity 
{
	/**
	 * m_categories holds every view category; m_groups holds new Group objects carrying only the
	 * category ids listed for the current scale.
	 */
	private List<Category> 	m_categories;
	private List<Group> 	m_groups;
	
	/**
	 * VIP subset in the same order as m_CategoriesDataView; K_ListAdapter's checked position
	 * indexes this list.
	 */
	private List<Category> 	m_VIPcategories;
	
	private K_ListAdapter m_VIPadapter;
	
	private K_ExpandableListAdapter m_adapter;
	
	/**
	 * m_on is a green-tinted checkbox for the checked row; m_off is null, so unchecked rows show
	 * no check image, including recycled rows.
	 */
	private Drawable 	m_on;
	private Drawable 	m_off;
	
	private ExpandableListView m_list;
	private ListView m_listVIP;
	private Button m_map;
	
	/**
	 * Set from the intent extra in onCreate before __FilterList runs, because the filter reads it.
	 */
	private boolean m_bCityScale = true;
	
	/**
	 * Rebuilds all three lists from the POI manager. The VIP list is not filtered by scale, so a
	 * VIP category can have no group position. For example, a VIP category with CityList false,
	 * viewed at city scale, appears in the VIP list but in no group.
	 */
	private void __FilterList()
	{
		m_categories = new ArrayList<Category>();
		m_VIPcategories = new ArrayList<Category>();
		
		for(int i = 0; i < BGMapsApp.sInstance.m_POI_Manager.m_CategoriesDataView.size(); i++)
		{
			Category it = BGMapsApp.sInstance.m_POI_Manager.m_CategoriesDataView.get(i);
			m_categories.add(it);
			if(it.VIP)
				m_VIPcategories.add(it);
		}
		
		m_groups = new ArrayList<Group>();
		
		// Keep only the categories listed for the current scale; drop groups left empty
		for(int i = 0; i < BGMapsApp.sInstance.m_POI_Manager.m_Groups.size(); i++)
		{
			Group oldgr = BGMapsApp.sInstance.m_POI_Manager.m_Groups.get(i);
			ArrayList<Integer> Categories = new ArrayList<Integer>();
			for(int j = 0; j < oldgr.Categories.size(); j++)
			{
				// Ids that getViewCategoryById cannot resolve are skipped, so they never appear as
				// children.
				Category cat = BGMapsApp.sInstance.m_POI_Manager.getViewCategoryById(oldgr.Categories.get(j).intValue());
				
				if(cat != null)	
				{
					if(m_bCityScale)
					{
						if(cat.CityList)
							Categories.add(cat.Id);
					} else
					{
						if(cat.BGList)
							Categories.add(cat.Id);
					}
				}
			}
			
			if(Categories.size() > 0)
				m_groups.add(new Group(oldgr.Id, oldgr.Name, Categories));
		}
	}
	
	/**
	 * Static, so it counts onCreate calls across all instances; it is used only in the log line.
	 */
	private static int m_iCount = 0;
	
    
    public void onCreate(Bundle savedInstanceState) 
    {
    	m_iCount++; 
    	K_log.i("SelectLayers -> onCreate " + m_iCount);

    	
        int CheckedGroup = -1;
        int CheckedItem = -1;

        Bundle extras = getIntent().getExtras();
        
        if(extras != null)
        {
        	// Bundle.getBoolean returns false for a missing key, so extras without "CityScale"
        	// switch to country scale; with no extras at all the field keeps its default of true.
        	m_bCityScale = extras.getBoolean("CityScale");
        }
        
        String siScale = getString(m_bCityScale ? R.string.MyCity : R.string.Bulgaria);
        
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_layers);

        TextView tv = (TextView) findViewById(R.id.custom_tv_label);
        
        tv.setText(getString(R.string.VisibleLayer) + siScale);
        
    	m_on = getResources().getDrawable(android.R.drawable.checkbox_on_background);
    	m_on.setColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_ATOP);
    	m_off = null;
    	
    	
    	// ExpandableListActivity expects the layout to contain an ExpandableListView with the id
    	// android.R.id.list.
    	m_list = getExpandableListView();
    	
    	m_listVIP = (ListView) findViewById(R.id.listVIP);
    	
    	m_listVIP.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	
    	__FilterList();
    	
    	// Only a POI-type current layer preselects a row; any other type leaves both lists
    	// unchecked.
    	if(BGMapsApp.sInstance.m_currentLayer.Type == SelectedLayer.Type_POI)
			CheckedGroup = GetGroupPositionInGroups(BGMapsApp.sInstance.m_currentLayer.ID);
    	
    	// CheckedItem is looked up only when a group was found, so both stay -1 together.
    	if(CheckedGroup >= 0)
    		CheckedItem = GetCategoryPositionInGroup(CheckedGroup, BGMapsApp.sInstance.m_currentLayer.ID);
    	

    	int CheckedVIPItem = -1;
    	
    	if(BGMapsApp.sInstance.m_currentLayer.Type == SelectedLayer.Type_POI)
    		CheckedVIPItem = GetVIPCategoryPosition(BGMapsApp.sInstance.m_currentLayer.ID);
    	
    	
    	m_VIPadapter = new K_ListAdapter(this, m_VIPcategories, CheckedVIPItem);
    	m_listVIP.setAdapter(m_VIPadapter);
    	// m_adapter is assigned further down in onCreate, but this listener only runs on user
    	// clicks, after onCreate has finished.
    	m_listVIP.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	{
			@Override
			public void onItemClick(AdapterView<?> arg0, 
	            					View arg1,
	            					int aPosition, 
	            					long arg3) 
			{
				
				if(aPosition == AdapterView.INVALID_POSITION)
					return;
				
				// Clicking the checked entry again clears the selection
				if(m_VIPadapter.m_CheckedCategoryPosition == aPosition)
				{
					m_VIPadapter.m_CheckedCategoryPosition = -1;
					
					m_adapter.m_CheckedGroup = -1;
					m_adapter.m_CheckedItem = -1;
					
					// A cleared selection is written to the app at once; a new pick is stored only
					// when _GetSelected runs on exit.
					BGMapsApp.sInstance.m_currentLayer = new SelectedLayer(-1, -1);
				} else
				{
					m_VIPadapter.m_CheckedCategoryPosition = aPosition;
					
					Category cat = m_VIPcategories.get(aPosition);
					
					// If the category is in no filtered group, GetGroupPositionInGroups gives -1
					// and GetCategoryPositionInGroup then also returns -1, so no child is checked.
					m_adapter.m_CheckedGroup = GetGroupPositionInGroups(cat.Id);
					m_adapter.m_CheckedItem = GetCategoryPositionInGroup(m_adapter.m_CheckedGroup, cat.Id);
				}
				m_VIPadapter.notifyDataSetChanged();
				m_adapter.notifyDataSetChanged();
				
				
			}
		});
    	
    	// Multiple-choice mode is set on the view, but only one child is ever shown as checked,
    	// because the adapter's m_CheckedGroup/m_CheckedItem pair drives the check image.
    	m_list.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE); 
        setListAdapter(m_adapter = new K_ExpandableListAdapter(
             this
            , m_groups
            , m_categories
            , CheckedGroup, CheckedItem));
        
        m_map = (Button) findViewById(R.id.custom_btn_send);
        
        m_map.setText(R.string._Map);
        
        m_map.setOnClickListener(new View.OnClickListener() 
		{
		    @Override
			public void onClick(View v) 
		    {
		    	GoToMap();
		    }
		});
        
    	m_list.setItemsCanFocus(false);
    	
    	m_list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() 
		{

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) 
			{
				// Clicking the checked child again clears the selection
				if
				(
					m_adapter.m_CheckedGroup == groupPosition &&
					m_adapter.m_CheckedItem == childPosition
				)
				{
						m_adapter.m_CheckedGroup = -1;
						m_adapter.m_CheckedItem = -1;
						
						m_VIPadapter.m_CheckedCategoryPosition = -1;
						
						BGMapsApp.sInstance.m_currentLayer = new SelectedLayer(-1, -1);
				} else
				{
					m_adapter.m_CheckedGroup = groupPosition;
					m_adapter.m_CheckedItem = childPosition;
					
					// The child is resolved by id through the adapter, which searches
					// m_categories.
					Category cat = m_adapter.getChild(m_adapter.m_CheckedGroup, m_adapter.m_CheckedItem);
					
					// Gives -1 when the chosen category is not VIP, which unchecks the VIP list.
					m_VIPadapter.m_CheckedCategoryPosition = GetVIPCategoryPosition(cat.Id);
				}
				
				m_adapter.notifyDataSetChanged();
				
				m_VIPadapter.notifyDataSetChanged();
				
				// Returning false leaves the click unconsumed, so the list's default handling
				// still runs.
				return false;
			}
    	});
    	
        
    	// Expands the preselected group and scrolls to its child so the current layer is visible
    	// on open.
    	if(CheckedGroup >= 0)
    	{
    		m_list.expandGroup(CheckedGroup);
    		m_list.setSelectedChild(CheckedGroup, CheckedItem, true);
    	}
    }
    
    
    /**
     * Resets the layer first, then gives the VIP list priority over the group list. For example, a
     * VIP position of 2 yields SelectedLayer(Type_POI, m_VIPcategories.get(2).Id). If neither list
     * has a check, the layer stays (-1, -1).
     */
    private void _GetSelected()
    {
    	
    	BGMapsApp.sInstance.m_currentLayer = new SelectedLayer(-1, -1);
    	
    	if(m_VIPadapter.m_CheckedCategoryPosition != -1)
    	{
    		BGMapsApp.sInstance.m_currentLayer = new SelectedLayer(SelectedLayer.Type_POI, m_VIPcategories.get(m_VIPadapter.m_CheckedCategoryPosition).Id);
    		return;
    	}
    	
    	if(m_adapter.m_CheckedGroup == -1)
    		return;
    	
    	
    	Group gr = m_groups.get(m_adapter.m_CheckedGroup);
    	
    	// The handlers always set m_CheckedItem together with m_CheckedGroup, so the item is a
    	// valid index here whenever the group is not -1.
    	BGMapsApp.sInstance.m_currentLayer = new SelectedLayer(SelectedLayer.Type_POI, gr.Categories.get(m_adapter.m_CheckedItem).intValue());
    }
    
   /**
    * Inner, non-static adapter so that child rows can use the activity's m_on/m_off and pass the
    * activity to IconLoader. Children are stored as category ids and resolved to Category objects
    * on demand.
    */
   public class K_ExpandableListAdapter extends BaseExpandableListAdapter
   {

    	@Override
    	public boolean isChildSelectable(int groupPosition, int childPosition) 
    	{
    		return true;
    	}
       private final List<Group>    m_groups; 
       private final List<Category> m_categories;
       
       private final Context    m_con;
       private final LayoutInflater m_li;
       
       public int m_CheckedGroup = -1;
       public int m_CheckedItem = -1;

       public K_ExpandableListAdapter(final Context c,
    		   final List<Group>    m_groups, 
    		   final List<Category> m_categories,
    		   int CheckedGroup,
    		   int CheckedItem
           ) 
       {
           this.m_con = c;
           this.m_groups = m_groups;
           this.m_categories = m_categories;
           
           
           this.m_CheckedGroup = CheckedGroup;
           this.m_CheckedItem = CheckedItem;
           
           m_li = (LayoutInflater)m_con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
           
       }
       
       /* (non-Javadoc)
        * @see android.widget.ExpandableListAdapter#getChild(int,
        * int)
        */
       public Category getChild(final int groupPosition,
               final int childPosition) 
       {
    	   // Linear search of m_categories for each row drawn; returns null if the id is not in
    	   // that list.
    	   int Id = m_groups.get(groupPosition).Categories.get(childPosition).intValue();
    	   
    	   for(int i=0;i<m_categories.size();i++)
    	   {
    		   if(m_categories.get(i).Id == Id)
    			   return m_categories.get(i);
    	   }
    	   
    	   return null;
       }
       
       /* (non-Javadoc)
        * @see android.widget.ExpandableListAdapter#getChildId(int,
        * int)
        */
       public long getChildId(final int groupPosition,
               final int childPosition) 
       {
           return childPosition;
       }
       
       /* (non-Javadoc)
        * @see android.widget.ExpandableListAdapter#getChildView(int,
        * int, boolean, android.view.View, android.view.ViewGroup)
        */
       public View getChildView(final int groupPosition,
               final int childPosition,
               final boolean isLastChild,
               View convertView,
               final ViewGroup parent) 
       {

          final Category category = getChild(groupPosition, childPosition);		

           ViewHolderItem Ihv;
           
           
           if (convertView == null) 
           {
        	   convertView =  m_li.inflate(R.layout.selectcategory_child_row, null);
        	   
        	   Ihv = new ViewHolderItem();
        	   
        	   Ihv._icon_ = (ImageView) convertView.findViewById(R.id.imageViewIco);
        	   Ihv._image_ = (ImageView) convertView.findViewById(R.id.imageView1);
        	   Ihv._text_ = (TextView) convertView.findViewById(R.id.text1);

               convertView.setTag(Ihv);
           }
           else 
           {
        	   Ihv = (ViewHolderItem)convertView.getTag();
           }

        Bitmap icon = null;
        
        // VIP rows take their bitmap from the manager's m_Vip map keyed by id. Other rows use
        // category.Icon, falling back to an IconLoader fetch when it is null.
        if(category.VIP)
        {
        	icon = BGMapsApp.sInstance.m_POI_Manager.m_Vip.get(category.Id);
        }else
        {
        	
        	icon = category.Icon;
        	if(icon == null)
         	{
         		IconLoader loader = new IconLoader(category.Id, category.VIP, false, false);
         		icon = loader.Get(false, SelectLayers.this);
         	}
        }
        
        Ihv._icon_.setBackgroundDrawable(new BitmapDrawable(icon));
        
        Ihv._text_.setText(category.Name);

        
        // A row is checked only when both its group and child positions match the stored pair.
        Ihv._image_.setImageDrawable(m_CheckedGroup == groupPosition && m_CheckedItem == childPosition ? m_on : m_off);

        return convertView;
       }
       
       /* (non-Javadoc)
        * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
        */
       public int getChildrenCount(final int groupPosition) 
       {
          // Counts the filtered ids, not all categories in the source group.
          return m_groups.get(groupPosition).Categories.size();
       }
       
       
       
   public Group getGroup(final int groupPosition) 
       {
          return m_groups.get(groupPosition);
       }
       
       /* (non-Javadoc)
        * @see android.widget.ExpandableListAdapter#getGroupCount()
        */
       public int getGroupCount() 
       {
          return m_groups.size();
       }
       
       /* (non-Javadoc)
        * @see android.widget.ExpandableListAdapter#getGroupId(int)
        */
       public long getGroupId(final int groupPosition) 
       {
           return groupPosition;
       }
       
       /* (non-Javadoc)
        * @see android.widget.ExpandableListAdapter#getGroupView(int,
        * boolean, android.view.View, android.view.ViewGroup)
        */
       
       public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)  
       {
    	   
    	   ViewHolderGroup Ghv;
    	   
    	   
          if (convertView == null) 
          {
        	   convertView =  m_li.inflate(R.layout.selectcategory_group_row, null);
        	   Ghv = new ViewHolderGroup();
        	   Ghv._text_ = (TextView) convertView.findViewById(android.R.id.text1);
        	   convertView.setTag(Ghv);
             
          }
          else 
          {
        	   Ghv = (ViewHolderGroup)convertView.getTag();
          }
          

          // Group rows show only the name; the expand indicator comes from the list itself.
          Ghv._text_.setText(m_groups.get(groupPosition).Name);
          
          return convertView;
       }
       
       /* (non-Javadoc)
        * @see android.widget.ExpandableListAdapter#hasStableIds()
        */
       public boolean hasStableIds() 
       {
           return true;
       }
       
   }


   /**
    * Caches the group row's TextView in the view tag so recycled rows skip findViewById.
    */
   static class ViewHolderGroup
   {
	   TextView _text_;
   }
   
   
   /**
    * Child-row holder: category icon, check image and name.
    */
   static class ViewHolderItem
   {
	   ImageView _icon_;
	   ImageView _image_;
	   TextView _text_;
   }
   
   /**
    * Returns the first group whose filtered ids contain CategoryId, or -1. For example, with
    * groups [A:{5,7}, B:{9}], id 9 gives 1 and id 3 gives -1.
    */
   private int GetGroupPositionInGroups(int CategoryId)
   {
	   for(int i=0;i<m_groups.size();i++)
	   {
		   Group gr = m_groups.get(i);
		   for(int j=0;j<gr.Categories.size();j++)
		   {
			   if(CategoryId == gr.Categories.get(j).intValue())
				   return i;
		   }
	   }
	   
	   
	   return -1;
   }
   
   /**
    * Returns the index of CategoryId within one group's ids, or -1. The -1 guard matters because
    * m_groups.get(-1) would throw. With the example above, (1, 9) gives 0.
    */
   private int GetCategoryPositionInGroup(int GroupPosition, int CategoryId)
   {
	   if(GroupPosition == -1)
		   return -1;
	   
	   Group gr = m_groups.get(GroupPosition);
	   
	   for(int i=0;i<gr.Categories.size();i++)
	   {
		   if(CategoryId == gr.Categories.get(i).intValue())
			   return i;
	   }
	   
	   return -1;
   }
	
   /**
    * Position within the VIP list, or -1 when the category is not VIP.
    */
   private int GetVIPCategoryPosition(int CategoryId)
   {
	   for(int i=0;i<m_VIPcategories.size();i++)
	   {
		   if(CategoryId == m_VIPcategories.get(i).Id)
			   return i;
	   }
	   return -1;
   }
   
	/**
	 * Commits the selection before setResult/finish, so the caller sees the updated m_currentLayer
	 * when it handles the result.
	 */
	private void GoToMap()
  	{
      	_GetSelected();
  		setResult(RESULT_OK);
  		finish();
  	}

    /**
     * Back is routed through GoToMap, so leaving with Back also saves the selection and returns
     * RESULT_OK rather than cancelling.
     */
    public void onBackPressed() 
	{
    	GoToMap();
	}
    
    /**
     * Single-column adapter for VIP categories. Its checked position is kept in sync with the
     * expandable adapter by the activity's click handlers.
     */
    public class K_ListAdapter extends BaseAdapter 
    {
    	
    	private final LayoutInflater m_li;
    	private final List<Category> m_VIPcategories;
    	/**
    	 * -1 means no VIP row is checked; the click handlers and _GetSelected read and write this
    	 * field directly.
    	 */
    	public int m_CheckedCategoryPosition = -1;
    	
    	
    	public K_ListAdapter(Context context, List<Category> VIPcategories, int CheckedCategoryPosition) 
    	{
    		m_VIPcategories = VIPcategories;
    		m_li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		m_CheckedCategoryPosition = CheckedCategoryPosition;
		}


    	@Override
    	public int getCount() 
    	{
    		return m_VIPcategories.size();
    	}

    	@Override
    	public Category getItem(int position) 
    	{
    		// Returns null outside the list's range instead of throwing.
    		if(position < 0 ||
    		   position >= m_VIPcategories.size())
    			return null;
    		
    		return m_VIPcategories.get(position);
    	}

    	@Override
    	public long getItemId(int position) 
    	{
    		return position;
    	}

    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) 
    	{
    		
    		ViewHolderItemVIP Ihv;
        	
            if (convertView == null) 
            {
                convertView =  m_li.inflate(R.layout.selectcategory_vip_row, null);
            	Ihv = new ViewHolderItemVIP();
            	Ihv._logo_ = (ImageView) convertView.findViewById(R.id.logo);
            	Ihv._image_ = (ImageView) convertView.findViewById(R.id.imageView1);
            	Ihv._text_ = (TextView) convertView.findViewById(R.id.text1);
                
            	convertView.setTag(Ihv);
            }
            else 
            {
         	   Ihv = (ViewHolderItemVIP)convertView.getTag();
            }
    		
            final Category category = getItem(position);
    		
    		// VIP logos come only from the manager's m_Vip map, with no IconLoader fallback as in
    		// the expandable list.
    		Bitmap icon = BGMapsApp.sInstance.m_POI_Manager.m_Vip.get(category.Id);
    		
    		Ihv._logo_.setImageDrawable(new BitmapDrawable(icon));
            Ihv._text_.setText(getItem(position).Name);
            // Same null m_off rule as the child rows, so recycled rows lose a stale check image.
            Ihv._image_.setImageDrawable(m_CheckedCategoryPosition == position ? m_on : m_off);
            
    		return convertView;
    	}


    }
    
    /**
     * Holder for VIP rows: logo, check image and name.
     */
    static class ViewHolderItemVIP
    {
 	   ImageView _logo_;
 	   ImageView _image_;
 	   TextView  _text_;
    }
}
