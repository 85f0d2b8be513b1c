/*
 * Shows a search-filter form for listings and turns it into a ListingFilterInfo that opens
 * ListingActivity. onCreate seeds the form from an intent extra, or from a fresh filter at
 * category 0 when the screen is opened as a top-level search. It fills the category spinner from
 * saved state, then the intent, then a blocking CategoryService fetch, in that order. It also
 * starts an asynchronous DealService load that rebuilds the deal spinner when it finishes.
 * getFilterInfo reads the widgets back into a filter, validate checks it, and
 * SearchOnClickListener ties the two together on either search button.
 */
package com.lanretix.auoneshopping.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanretix.auoneshopping.R;
import com.lanretix.auoneshopping.entity.Category;
import com.lanretix.auoneshopping.entity.Category.SubCategory;
import com.lanretix.auoneshopping.entity.ListingFilterInfo;
import com.lanretix.auoneshopping.service.ApiCallUtil4Activity;
import com.lanretix.auoneshopping.service.ApiFaultException;
import com.lanretix.auoneshopping.service.CategoryService;
import com.lanretix.auoneshopping.service.DealService;
import com.lanretix.auoneshopping.service.DealService.DealInfo;
import com.lanretix.auoneshopping.service.MaintenanceException;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Shares the two adapters and topFlag between onCreate, the deal-load callback, state saving and
 * the click listener.
 */
public class ListingFilterActivity extends BaseActivity{
	
	public static final String EX_FILTER_INFO = "filter_info";
	public static final String EX_SUB_CATEGORY = "subcategory";

	static final String BUNDLE_DEAL = "Deal";
	static final String BUNDLE_CATEGORY = "Category";

	CategoryAdapter categoryAdapter;
	DealAdapter dealAdapter;

	/**
	 * True only when no filter extra was passed; it picks the title text and keeps this screen
	 * open after a search.
	 */
	private boolean topFlag = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Android requires the custom title feature to be requested before setContentView, and its
		// layout to be set after it.
		getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.listing_filter);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.actionbar);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
		Intent intent = getIntent();
        final ListingFilterInfo initialInfo;
    	Serializable serializable = intent.getSerializableExtra(EX_FILTER_INFO);
    	// A missing extra means a top-level search: the form starts empty with category 0 as the
    	// category to look up.
    	if( serializable == null ) {
    		initialInfo = new ListingFilterInfo();
    		initialInfo.setCategoryId(0);
    		topFlag = true;
    	} else {
    		initialInfo = (ListingFilterInfo)serializable;
    	}
    	
    	// Only one of the two checkboxes is visible for a given build resource; getFilterInfo
    	// still reads both, so a hidden box contributes whatever it was set to.
    	if(this.getResources().getBoolean(R.bool.bidders_flag)){
    		findViewById(R.id.checkBox_r).setVisibility(View.GONE);
    	} else {
    		findViewById(R.id.checkBox_mbglow).setVisibility(View.GONE);
    	}
        
		@SuppressWarnings("unchecked")
		ArrayList<SubCategory> exCategory = (ArrayList<SubCategory>)intent.getSerializableExtra(EX_SUB_CATEGORY);
		final ArrayList<SubCategory> subCategories;
		if( savedInstanceState != null ) {
			@SuppressWarnings("unchecked")
			ArrayList<SubCategory> temp = (ArrayList<SubCategory>)savedInstanceState.getSerializable(BUNDLE_CATEGORY);
			subCategories = temp;
		} else {
			if( exCategory != null ) {
				subCategories = exCategory;
			} else {
				// Runs on the calling thread through RetryTarget.doRetry; a null result is treated
				// as "no subcategories" rather than an error.
				RetryTarget<Category> task = new RetryTarget<Category>() {
					@SuppressWarnings("synthetic-access")
					@Override
					Category proc() throws Exception {
						CategoryService categoryService = new CategoryService(ListingFilterActivity.this.getResources());

						return categoryService.getCategory(initialInfo.categoryId);
					}
				};

				Category category = task.doRetry();
				if( category == null ) {
					subCategories = new ArrayList<SubCategory>();
				} else {
					// Copies the subcategory list so the adapter's saved list is independent of
					// the returned Category.
					subCategories = new ArrayList<SubCategory>(category.sub_categories);
				}
			}
		}
		Spinner categorySpinner = (Spinner) findViewById(R.id.spinner_category);
		categoryAdapter = new CategoryAdapter(ListingFilterActivity.this,
					subCategories,
					initialInfo.categoryId,
					initialInfo.categoryName); 
		categorySpinner.setAdapter(categoryAdapter); 
		categoryAdapter.setDropDownViewResource(R.layout.slim_spinner_dropdown_item); 
		categorySpinner.setPrompt(getString(R.string.label_filter_category));

		List<DealInfo> dealList;
		if( savedInstanceState != null ) {
			@SuppressWarnings("unchecked")
			List<DealInfo> temp = (List<DealInfo>)savedInstanceState.getSerializable(BUNDLE_DEAL);
			dealList = temp;
		} else {
			// Starts empty so the spinner has no selection until the asynchronous load replaces
			// the adapter.
			dealList = new ArrayList<DealInfo>();
		}
		Spinner dealSpinner = (Spinner) findViewById(R.id.spinner_deal);
		dealAdapter = new DealAdapter(ListingFilterActivity.this, dealList); 
		dealSpinner.setAdapter(dealAdapter); 
		dealAdapter.setDropDownViewResource(R.layout.slim_spinner_dropdown_item); 
	    dealSpinner.setPrompt(getString(R.string.label_filter_pay_type));
		new ApiCallUtil4Activity<List<DealInfo>>(ListingFilterActivity.this) {
			@Override
			protected List<DealInfo> proc() throws InterruptedException, IOException, MaintenanceException, ApiFaultException {
				return DealService.getDealInfo(getResources());
			}

			@Override
			protected void onSuccess(List<DealInfo> result) {
				// after a restore with a deal list shown, or once the user changed the r box, the deal
				// type on the form is the one to keep
				boolean rChanged = ((CheckBox) findViewById(R.id.checkBox_r)).isChecked() != "r".equals(initialInfo.dealType);
				// Evaluated before the adapter is replaced, so getFilterInfo still reads the old
				// list. Fresh start with the r box untouched gives initialInfo. A restore whose
				// saved deal list was non-empty gives the form's current values instead.
				ListingFilterInfo shown = (savedInstanceState == null || dealAdapter.getCount() == 0) && !rChanged ? initialInfo : getFilterInfo();
				Spinner dealSpinner = (Spinner) findViewById(R.id.spinner_deal);
				dealAdapter = new DealAdapter(ListingFilterActivity.this, result); 
				dealSpinner.setAdapter(dealAdapter); 
				dealAdapter.setDropDownViewResource(R.layout.slim_spinner_dropdown_item); 
			    dealSpinner.setPrompt(getString(R.string.label_filter_pay_type));
			    // reselect the deal type now that the list is loaded
				initDealSpinner(shown);
			}
		}.execute();

		ImageButton button = (ImageButton) findViewById(R.id.button_reload);  
        button.setOnClickListener(new SearchOnClickListener()); 
	    button.setImageResource(R.drawable.ic_shortcut_search);

	    Button filteringButton = (Button) findViewById(R.id.buttonSearch);  
	    filteringButton.setOnClickListener(new SearchOnClickListener()); 
			
		TextView title = (TextView)findViewById(R.id.textView_title);
	    if(topFlag){
			title.setText(R.string.label_shortcut_menu_search);
	    } else {
			title.setText(R.string.label_listing_filter_title);
	    }

		// Runs after both adapters exist. The deal spinner may still be empty here, so its
		// selection is applied again in onSuccess.
		initStatus(initialInfo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Holds the adapter's own copy of the subcategories. On recreation, onCreate reads it
		// before the intent extra, so no category fetch is repeated.
		outState.putSerializable(BUNDLE_CATEGORY, categoryAdapter.subCategories);
		
		// deal list is only saved once it has been loaded
		if( dealAdapter.dealList.isEmpty() == false ) {
			outState.putSerializable(BUNDLE_DEAL, dealAdapter.dealList);
		}
	}
	
	/**
	 * Copies a filter onto the widgets. Text fields are left untouched when their value is null,
	 * while every checkbox is always overwritten.
	 */
	void initStatus(ListingFilterInfo info) {
		if( info != null ) {
			if( info.keyword != null ) {
				((EditText) findViewById(R.id.editText_keyword)).setText(info.keyword);
			}
			if( info.notKeyword != null ) {
				((EditText) findViewById(R.id.editText_not_keyword)).setText(info.notKeyword);
			}
			((CheckBox) findViewById(R.id.checkBox_sff)).setChecked(info.filter_sff);
			((CheckBox) findViewById(R.id.checkBox_mbglow)).setChecked(info.filter_mbglow);
			((CheckBox) findViewById(R.id.checkBox_ts_scope)).setChecked(info.filter_ts_scope);
			((CheckBox) findViewById(R.id.checkBox_ct)).setChecked(info.filter_ct);
			((CheckBox) findViewById(R.id.checkBox_rvcf)).setChecked(info.filter_rvcf);
			((CheckBox) findViewById(R.id.checkBox_st2)).setChecked(info.filter_st2);
			if( info.priceMin != null ) {
				((EditText) findViewById(R.id.editText_price_min)).setText(info.priceMin.toString());
			}
			if( info.priceMax != null ) {
				((EditText) findViewById(R.id.editText_price_max)).setText(info.priceMax.toString());
			}
			for( int i=0; i< categoryAdapter.getCount(); i++) {
				CategoryItem item = categoryAdapter.getItem(i);
				// The == test matches a null categoryId to the "all categories" entry, whose id is
				// null. equals matches by value, since two boxed Integers need not be the same
				// object.
				if( item.id == info.categoryId ||
					(item.id != null && item.id.equals(info.categoryId))) {
					Spinner categorySpinner = (Spinner)findViewById(R.id.spinner_category);
					categorySpinner.setSelection(i);
					break;
				}
			}
			initDealSpinner(info);
		}
	}
	
	/**
	 * Mutates the given filter by turning a null deal type into "". A type that no spinner item
	 * has leaves the selection unchanged. The r box is checked only for type "r".
	 */
	private synchronized void initDealSpinner(ListingFilterInfo info) {
		if( info.dealType == null ) {
			info.dealType = "";
		}
		for( int i=0; i < dealAdapter.getCount(); i++ ) {
			DealItem item = dealAdapter.getItem(i);
			if( item.type.equals(info.dealType) ) {
				Spinner dealSpinner = (Spinner)findViewById(R.id.spinner_deal);
				dealSpinner.setSelection(i);
				break;
			}
		}
		((CheckBox) findViewById(R.id.checkBox_r)).setChecked(info.dealType.equals("r"));
	}
	
	/**
	 * Builds a new filter from the current widgets. Empty text fields become empty strings, not
	 * null.
	 */
	ListingFilterInfo getFilterInfo() {
		ListingFilterInfo info = new ListingFilterInfo();
		info.keyword = ((EditText)findViewById(R.id.editText_keyword)).getText().toString();
		info.notKeyword = ((EditText)findViewById(R.id.editText_not_keyword)).getText().toString();
		info.filter_sff = ((CheckBox)findViewById(R.id.checkBox_sff)).isChecked();
		info.filter_mbglow = ((CheckBox)findViewById(R.id.checkBox_mbglow)).isChecked();
		info.filter_ts_scope = ((CheckBox)findViewById(R.id.checkBox_ts_scope)).isChecked();
		info.filter_ct = ((CheckBox)findViewById(R.id.checkBox_ct)).isChecked();
		info.filter_rvcf = ((CheckBox)findViewById(R.id.checkBox_rvcf)).isChecked();
		info.filter_st2 = ((CheckBox)findViewById(R.id.checkBox_st2)).isChecked();
		String priceMinStr = ((EditText) findViewById(R.id.editText_price_min)).getText().toString();
		if( priceMinStr != null ) {
			try {
				if( priceMinStr.length() > 0 ) {
					info.priceMin = new BigInteger(priceMinStr);
				}
			} catch ( NumberFormatException e) {
				// Non-numeric input such as "12a" becomes -1 so that validate reports LIST1005
				// instead of the parse failing here.
				info.priceMin = BigInteger.ONE.negate();
			}
		}
		String priceMaxStr = ((EditText) findViewById(R.id.editText_price_max)).getText().toString();
		if( priceMaxStr != null ) {
			try {
				if( priceMaxStr.length() > 0 ) {
					info.priceMax = new BigInteger(priceMaxStr);
				}
			} catch ( NumberFormatException e) {
				info.priceMax = BigInteger.ONE.negate();
			}
		}
		Spinner categorySpinner = ((Spinner)findViewById(R.id.spinner_category));
		int categoryPosition = categorySpinner.getSelectedItemPosition();
		CategoryItem item = categoryAdapter.getItem(categoryPosition);
		// The trailing "all categories" item has a null id. Choosing it leaves categoryId and
		// categoryName as a new ListingFilterInfo sets them.
		if( item.id != null ) {
			info.categoryId = item.id;
			info.categoryName = item.name;
		}
		// A checked r box overrides whatever the deal spinner shows.
		if( ((CheckBox)findViewById(R.id.checkBox_r)).isChecked() ) {
			info.dealType = "r";
		} else {
			Spinner dealSpinner = ((Spinner)findViewById(R.id.spinner_deal));
			int dealPosition = dealSpinner.getSelectedItemPosition();
			// An empty deal list (its load failed) has no selection: no deal type is sent.
			info.dealType = dealPosition < 0 ? null : dealAdapter.getItem(dealPosition).type;
		}
		return info;
	}
	
	/**
	 * @param info filter conditions to check
	 * @return 0 if valid, otherwise the string resource ID of the error message
	 */
	int validate(ListingFilterInfo info) {
		// Keyword and category checks from SearchValidator come first. Prices are checked only if
		// those pass, so the first failure wins.
		int ret;
		ret = SearchValidator.validateForListhingFilter(info.keyword, info.notKeyword, info.categoryId);
		if( ret == 0 ) {
			// Each price must lie in 0..9999999999999999999 inclusive when present. For example,
			// -1 from unparseable text fails the first test, and 10000000000000000000 fails the
			// second. A minimum above the maximum is not checked here.
			if( info.priceMin != null && info.priceMin.compareTo(BigInteger.ZERO) < 0 ) {
				ret = R.string.LIST1005;
			} else if( info.priceMin != null && info.priceMin.compareTo(new BigInteger("9999999999999999999")) > 0 ) {
				ret = R.string.LIST1005;
			} else if( info.priceMax != null && info.priceMax.compareTo(BigInteger.ZERO) < 0 ) {
				ret = R.string.LIST1005;
			} else if( info.priceMax != null && info.priceMax.compareTo(new BigInteger("9999999999999999999")) > 0 ) {
				ret = R.string.LIST1005;
			} else {
				ret = 0;
			}
		}
		return ret;
	}

	/**
	 * toString returns the display name because ArrayAdapter renders each item with toString. type
	 * is the value matched and sent.
	 */
	static class DealItem {
		String type;
		String name;
		
		DealItem(String type, String name ) {
			this.type =type;
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * Keeps its own copy of the DealInfo list, which is what onSaveInstanceState stores. A null
	 * list, as on a restore before any load succeeded, gives an empty adapter.
	 */
	static class DealAdapter extends ArrayAdapter<DealItem>{

		ArrayList<DealInfo> dealList = new ArrayList<DealInfo>();
		
		public DealAdapter(Context context, List<DealInfo> dealList) {
			super(context, android.R.layout.simple_spinner_item);
			
			if( dealList != null ) {
				this.dealList.addAll(dealList);
			}
			
			for( DealInfo dealInfo : this.dealList ) {
				add(new DealItem(dealInfo.dealType, dealInfo.dealName));
			}
		}
	}

	/**
	 * id is null only for the "all categories" entry.
	 */
	static class CategoryItem {
		Integer id;
		String name;
		
		public CategoryItem(SubCategory sub) {
			this.id = sub.categ_id;
			this.name = sub.categ_name;
		}

		public CategoryItem(Integer id, String name) {
			this.id = id;
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Item order is: the current category (when its id is non-null), then each subcategory, then
	 * "all categories". With id 5 and two subcategories, positions 0 to 3 are 5, sub1, sub2, all.
	 */
	static class CategoryAdapter extends ArrayAdapter<CategoryItem>{
		ArrayList<SubCategory> subCategories;
		
		public CategoryAdapter(Context context, ArrayList<SubCategory> subCategories, Integer categoryId, String categoryName ) {
			super(context, android.R.layout.simple_spinner_item);
			
			if( subCategories == null ) {
				this.subCategories = new ArrayList<SubCategory>();
			} else {
				this.subCategories = new ArrayList<SubCategory>(subCategories);
			}
			
			// current category first
			if( categoryId != null ) {
				add(new CategoryItem(categoryId, categoryName));
			}
			for( SubCategory c : this.subCategories ) {
				add(new CategoryItem(c));
			}
			// "all categories" entry last
			add(new CategoryItem(null, context.getResources().getString(R.string.label_filter_category_all)));
		}
	}
	
	/**
	 * Bound to both the reload image button and the search button.
	 */
	class SearchOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ListingFilterInfo info = getFilterInfo();
			int errorId = validate(info);
			// On failure the error string resource is shown and nothing is started.
			if( errorId != 0 ) {
				showErrorDialog(getString(errorId));
			} else {
				Intent intent = new Intent(ListingFilterActivity.this, ListingActivity.class);
				intent.putExtra(EX_FILTER_INFO, info);
				startActivity(intent);
				// A top-level search keeps this form on the back stack; one opened with an
				// existing filter closes so the new listing replaces it.
				if( topFlag == false ){
					finish();
				}
			}
		}
	}
}
