/*
 * Describes one selectable field: its labels, its flags, and a list of choices. Choices are added
 * as raw strings with addItem, then loadItems passes the whole list to a StringPairTable, and
 * getItemName and getItemCode read entries back from that table by index. Calls must come in that
 * order, and only the two-argument constructor creates the list and the table.
 */
package com.quavinor.simpay;

import java.util.ArrayList;
import java.util.List;

public class SelectionItem {
	private String name;
	private String description;
	private String hint;
	private String code;
	private String extraInfo;
	/**
	 * Holds the raw strings from addItem until loadItems passes them to itemCatalog.
	 */
	private List<String> items= null;
	/**
	 * The size given to the constructor; it is kept apart from the list and does not change when
	 * items are added.
	 */
	private int count=0;
	private boolean multiSelect = false;
	/**
	 * Starts at 0, so the first choice counts as selected until setSelectedIndex is called.
	 */
	private int selectedIndex=0;
	private boolean required=false;
	private boolean enabled=false;
	private boolean readOnly=false;
	private String defaultValue=null;
	private boolean hidden=false;
	private StringPairTable itemCatalog;
	
	
	public SelectionItem(String name, int itemCount) {
		super();
		this.name=name;
		this.count = itemCount;
		// The table is sized from itemCount, not from the number of strings added later.
		itemCatalog=new StringPairTable(itemCount);
		items = new ArrayList<String>();
	}
	
	/**
	 * Call this after all addItem calls, so that the index lookups see the full list.
	 */
	public void loadItems(){
		
		itemCatalog.loadPairs(items);
		
	}
	
	

	/**
	 * Leaves items and itemCatalog null, so addItem, loadItems and the item lookups throw
	 * NullPointerException on an object built this way.
	 */
	public SelectionItem() {
		super();
	}

	public String getName() {
		return name;
	}
	
	public void setDescription(String s){
		description=s;
	}
	
	public String getDescription(){
		return description;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setCode(String code){
		this.code=code;
	}
	
	public void setHint(String hint){
		this.hint=hint;
	}
	
	public String getHint(){
		return this.hint;
	}
	
	public String getCode(){
		return code;
	}

	public void setExtraInfo(String extraInfo){
		this.extraInfo=extraInfo;
	}
	
	public String getExtraInfo(){
		return extraInfo;
	}
	
	public void addItem(String value){
		items.add(value);
	}
	
	/**
	 * Reads from itemCatalog, so the result reflects the strings passed by the last loadItems
	 * call.
	 */
	public String getItemName(int idx){
		return itemCatalog.getName(idx);
	}
	
	public String getItemCode(int idx){
		return itemCatalog.getValue(idx);
	}
	
	
	public void setMultiSelect(boolean value){
		this.multiSelect=value;
	}
	
	public boolean isMultiSelect(){
		return multiSelect;
	}

	
	public void setSelectedIndex(int value){
		this.selectedIndex=value;
	}
	
	public int getSelectedIndex(){
		return selectedIndex;
	}
	

	public void setRequired(boolean value){
		this.required=value;
	}
	
	public boolean isRequired(){
		return required;
	}

	public void setEnabled(boolean value){
		this.enabled=value;
	}
	
	public boolean isEnabled(){
		return enabled;
	}
	
	
	public void setReadOnly(boolean value){
		this.readOnly=value;
	}
	
	public boolean isReadOnly(){
		return readOnly;
	}
	
	
	public void setDefaultValue(String value){
		this.defaultValue=value;
	}
	
	public String getDefaultValue(){
		return this.defaultValue;
	}
	
	public boolean isHidden(){
		return hidden;
	}
	
	public int getCount(){
		return count;
	}
	
	
	
	

}
