/*
 * Stores a section's name and page count plus a page id that starts empty; paired getters expose
 * the same two fields under both getm and plain names.
 */
package com.brasavia.android.ModuleClasses.Object;

public class ThumbnailSections {

    String mSectionName;
    int mNumberOfPages;
    String mPageId;

    public ThumbnailSections(String sectionName, int size){
        this.mSectionName = sectionName;
        this.mNumberOfPages = size;
        // The page id starts as an empty string, not null, until setmPageId replaces it.
        this.mPageId = "";
    }

    public String getmSectionName() {
        return mSectionName;
    }

    public void setmSectionName(String mSectionName) {
        this.mSectionName = mSectionName;
    }

    public String getmPageId() {
        return mPageId;
    }

    public void setmPageId(String mPageId) {
        this.mPageId = mPageId;
    }

    public int getmNumberOfPages() {
        return mNumberOfPages;
    }

    public void setmNumberOfPages(int mNumberOfPages) {
        this.mNumberOfPages = mNumberOfPages;
    }

    /**
     * Returns the same field as getmSectionName; getNumberOfPages likewise mirrors
     * getmNumberOfPages.
     */
    public String getSectionName(){
        return this.mSectionName;
    }

    public int getNumberOfPages(){
        return this.mNumberOfPages;
    }
}
