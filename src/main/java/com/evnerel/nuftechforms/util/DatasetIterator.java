/*
 * Keeps a cursor over a dataset's items that moves forward and wraps around. The cursor starts at
 * the dataset's default item, or at the first item when the default's name is blank. While the
 * cursor is null, it is chosen again on each read, so a lookup that misses is tried again later.
 */
package com.evnerel.nuftechforms.util;

import com.evnerel.nuftechforms.model.forms.interfaces.IDataset;
import com.evnerel.nuftechforms.model.forms.interfaces.IDatasetItem;

import java.util.ArrayList;
import java.util.List;

public class DatasetIterator {
    private IDataset dataset;
    private IDatasetItem currentItem;

    public DatasetIterator(IDataset dataset){
        setDataset(dataset);
    }

    public IDataset getDataset() {
        return dataset;
    }

    public void setDataset(IDataset dataset) {
        this.dataset = dataset;
        // currentItem isn't cleared here, so on a later call the previous item is kept if it is
        // non-null.
        currentItem = getCurrentItem();
    }

    private List<IDatasetItem> getData() {
        return dataset.getData();
    }

    public void SetCurrentItem(String key) {
        // An unknown name sets the cursor to null, and the next read falls back to the default
        // item.
        currentItem = getDataItem(key);
    }

    public IDatasetItem getCurrentItem(){
        if(!isEmpty() && currentItem == null){
            String defaultKey = getDefaultKey();
            // If the default name matches no item, the cursor stays null and is looked up again on
            // the next read.
            if(defaultKey != null && !defaultKey.equals("")){
                currentItem = getDataItem(defaultKey);
            }
            else
                currentItem = dataset.getData().get(0);
        }

        return currentItem;
    }

    public IDatasetItem getNext(){
        List<IDatasetItem> items = getData();

        if(!isEmpty()) {
            int current = items.indexOf(getCurrentItem());

            // With three items and the cursor on index 2, current becomes 3 and wraps to index 0.
            // A cursor not found in the list gives -1, then 0, which is the first item.
            if(++current >= items.size()){
                currentItem = items.get(0);
            }
            else{
                currentItem = items.get(current);
            }
        }

        return currentItem;
    }

    private IDatasetItem getDataItem(String key){
        List<IDatasetItem> items = getData();

        if(!isEmpty()) {

            for (IDatasetItem item : items) {
                // Matches on the exact name, and the first of any duplicate names wins.
                if (item.getName().equals(key)) {
                    return item;
                }
            }
        }

        return null;
    }

    private Boolean isEmpty(){
        List<IDatasetItem> items = getData();
        return  (items == null || items.size() <= 0);
    }

    private String getDefaultKey(){
        return dataset.getDefaultItem().getName();
    }

    public ArrayList<IDatasetItem> toArrayList() {
        return (ArrayList<IDatasetItem>)getData();
    }
}
