/*
 * Pairs an FMLStorySummary with a list of comments. The getters and setters read and write the
 * summary's fields directly, so changes show in every other holder of the same summary object. The
 * comment list is separate and starts empty.
 */
package com.galretec.dev.fmydroid.fml;

import java.util.ArrayList;

public class FMLStory {
    private FMLStorySummary mSummary;
    private ArrayList<FMLComment> mComments;

    /**
     * The summary is not checked. If it is null, every accessor except the comment methods throws
     * NullPointerException.
     */
    public FMLStory(FMLStorySummary summary){
        mSummary = summary;
        mComments = new ArrayList<>();
    }

    public FMLStorySummary getSummary() {
        return mSummary;
    }

    public long getId(){
        return mSummary.id;
    }

    public String getDate(){
        return mSummary.date;
    }

    public String getText(){
        return mSummary.text;
    }

    /**
     * Maps to the summary's shareUrl field. setUrl writes to the same field.
     */
    public String getUrl(){
        return mSummary.shareUrl;
    }

    public String getCategory(){
        return mSummary.category;
    }

    /**
     * Based on the summary's comments count, not on mComments, so it does not depend on whether
     * any comments have been added.
     */
    public boolean isCommented(){
        return mSummary.comments > 0;
    }

    public int getNegativeVotes(){
        return mSummary.negativeVotes;
    }

    public int getPositiveVotes(){
        return mSummary.positiveVotes;
    }

    public String getAuthor(){ return mSummary.author; }

    public void setId(long id){
        mSummary.id = id;
    }

    public void setAuthor(String author){
        mSummary.author = author;
    }

    public void setCategory(String category){
        mSummary.category = category;
    }

    public void setDate(String date){
        mSummary.date = date;
    }

    public void setPositiveVotes(int positiveVotes) {
        mSummary.positiveVotes = positiveVotes;
    }

    public void setNegativeVotes(int negativeVotes){
        mSummary.negativeVotes = negativeVotes;
    }

    public void setUserAgreed(boolean userAgreed){
        mSummary.userAgreed = userAgreed;
    }

    public void setUserDeserved(boolean userDeserved){
        mSummary.userDeserved = userDeserved;
    }

    public void setUserFavorited(boolean userFavorited){
        mSummary.userFavorited = userFavorited;
    }

    public void setText(String text){
        mSummary.text = text;
    }

    public void setUrl(String url){
        mSummary.shareUrl = url;
    }

    public void addComment(FMLComment comment){
        mComments.add(comment);
    }

    public void addComments(ArrayList<FMLComment> comments){
        mComments.addAll(comments);
    }

    public boolean removeComment(FMLComment comment){

        return mComments.remove(comment);
    }

    /**
     * Returns the live list, so changes made by callers affect this story.
     */
    public ArrayList<FMLComment> getComments(){
        return mComments;
    }
}
