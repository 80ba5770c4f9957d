package com.obvovia.rss.reader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over a cursor. Adapter positions are mapped to cursor rows through
 * getCursorPosition, so subclasses can mix in rows that are not in the cursor.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH>
{
    private final Context mContext;
    private Cursor mCursor;
    private boolean mDataValid;
    private final DataSetObserver mDataSetObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated()
        {
            mDataValid = false;
            notifyDataSetChanged();
        }
    };

    public CursorRecyclerViewAdapter(Context context, Cursor cursor)
    {
        mContext = context;
        swapCursor(cursor);
    }

    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor, int position);

    public Context getContext()
    {
        return mContext;
    }

    public Cursor getCursor()
    {
        return mCursor;
    }

    public int getCursorPosition(int position)
    {
        return position;
    }

    public boolean isAdPosition(int position)
    {
        return false;
    }

    @Override
    public int getItemCount()
    {
        return mDataValid ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position)
    {
        if (mDataValid && !isAdPosition(position) && mCursor.moveToPosition(getCursorPosition(position)))
        {
            return mCursor.getLong(mCursor.getColumnIndexOrThrow("_id"));
        }
        return RecyclerView.NO_ID;
    }

    @Override
    public void onBindViewHolder(VH viewHolder, int position)
    {
        // Rows outside the cursor (banners, the footer) leave it where it cannot be read.
        mCursor.moveToPosition(getCursorPosition(position));
        onBindViewHolder(viewHolder, mCursor, position);
    }

    /**
     * Swaps in a new cursor and returns the old one, which is not closed.
     */
    public Cursor swapCursor(Cursor newCursor)
    {
        if (newCursor == mCursor)
        {
            return null;
        }
        Cursor oldCursor = mCursor;
        if (oldCursor != null)
        {
            oldCursor.unregisterDataSetObserver(mDataSetObserver);
        }
        mCursor = newCursor;
        mDataValid = newCursor != null;
        if (newCursor != null)
        {
            newCursor.registerDataSetObserver(mDataSetObserver);
        }
        notifyDataSetChanged();
        return oldCursor;
    }
}
