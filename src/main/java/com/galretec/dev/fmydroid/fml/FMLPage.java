/*
 * Holds one page of a story listing: its type and subtype, which live in an FMLPageSummary, the
 * page number and total page count, a publication date, and an ordered list of FMLStorySummary.
 * Lookups, replacements and removals by id scan the list in order and compare the id field.
 * getStories returns the live list, so edits made through it change the page.
 */
package com.galretec.dev.fmydroid.fml;

import java.util.ArrayList;
import java.util.Iterator;

public class FMLPage {
    private int mPage;
    private int mTotalPages;
    private FMLPageSummary mPageSummary;
    private String mPubDate;
    private ArrayList<FMLStorySummary> mStories;

    /**
     * Starts with an empty summary so that getType and setType work without one being supplied.
     */
    public FMLPage(){
        mPageSummary = new FMLPageSummary();
        mStories = new ArrayList<>();
    }

    public FMLPage(FMLPageSummary pageSummary){
        // Rejected here so that every type and subtype accessor can rely on a non-null summary.
        if(pageSummary == null){
            throw new IllegalArgumentException("FMLPageSummary cannot be null");
        }

        mPageSummary = pageSummary;
        mStories = new ArrayList<>();
    }

    public FMLPageSummary getPageSummary() {
        return mPageSummary;
    }

    public String getType(){
        return mPageSummary.type;
    }

    public String getSubtype(){
        return mPageSummary.subtype;
    }

    public int getPage(){
        return mPage;
    }

    public int getTotalPages() {
        return mTotalPages;
    }

    public ArrayList<FMLStorySummary> getStories(){
        return mStories;
    }

    public String getPubDate(){
        return mPubDate;
    }

    public void setType(String type){
        mPageSummary.type = type;
    }

    public void setSubtype(String subtype){
        mPageSummary.subtype = subtype;
    }

    public void setPage(int page){
        mPage = page;
    }

    public void setTotalPages(int totalPages) {
        mTotalPages = totalPages;
    }

    public void setPubDate(String pubDate){
        mPubDate = pubDate;
    }

    public boolean addStory(FMLStorySummary story){
        return mStories.add(story);
    }

    public boolean addStories(ArrayList<FMLStorySummary> stories){
        return mStories.addAll(stories);
    }

    /**
     * Replaces every entry with a matching id, not only the first one. When nothing matches, the
     * list is left unchanged. The story argument must not be null.
     */
    public void updateStory(FMLStorySummary story){
        if(mStories != null){
            int size = mStories.size();

            for(int i = 0; i < size; i++){
                FMLStorySummary current = mStories.get(i);

                if(current.id == story.id){
                    mStories.set(i, story);
                }
            }
        }
    }

    /**
     * ArrayList.remove(Object) uses equals, and FMLStorySummary does not override it, so only the
     * same instance is removed.
     */
    public boolean removeStory(FMLStorySummary story){
        return mStories.remove(story);
    }

    public boolean removeStoryPerId(long id){
        if(mStories != null){
            for(FMLStorySummary d: mStories){
                if(d.id == id){
                    // Returning straight after the removal avoids the
                    // ConcurrentModificationException that continuing the for-each loop would
                    // cause. Only the first match is removed.
                    return mStories.remove(d);
                }
            }
        }

        return false;
    }

    /**
     * Removes by position and throws IndexOutOfBoundsException when the index is out of range.
     */
    public FMLStorySummary removeStory(int index){
        if(mStories != null){
            return mStories.remove(index);
        }

        return null;
    }

    public FMLStorySummary getStory(int index){
        return mStories.get(index);
    }

    /**
     * Returns the first story with this id, or null when there is none.
     */
    public FMLStorySummary getStoryPerId(long id){
        Iterator<FMLStorySummary> iter = mStories.iterator();
        FMLStorySummary elt;

        while (iter.hasNext()) {
            elt = iter.next();

            if (elt.id == id) {
                return elt;
            }
        }

        return null;
    }

    public void clearStories(){
        mStories.clear();
    }

    public int size(){
        return mStories.size();
    }

    public boolean isEmpty(){
        return mStories.isEmpty();
    }
}
