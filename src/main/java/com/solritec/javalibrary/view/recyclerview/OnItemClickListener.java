package com.solritec.javalibrary.view.recyclerview;

/**
 * Clicks on the rows of the share lists, by adapter position; the topic header row goes to
 * onPraiseItemClick.
 */
public interface OnItemClickListener {
    void onItemClick(int position);

    void onItemLongClick(int position);

    void onPraiseItemClick(int position);
}
