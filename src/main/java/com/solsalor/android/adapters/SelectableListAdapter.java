package com.solsalor.android.adapters;

/**
 * The name most of the app uses for BaseCardAdapter: a header, the items and a footer, with row
 * clicks and long clicks reported to its AdapterListener / LongClickListener. T is the element type
 * of items (CardListAdapter holds Sections).
 */
public abstract class SelectableListAdapter<T> extends BaseCardAdapter<T> {
}
