/*
 * Shows a feed's items from a database cursor in a RecyclerView, with banner ads placed at fixed
 * slots and one footer row at the end. Adapter positions and cursor rows differ by the number of
 * ad slots before a position, and getCursorPosition, getItemCount and isAdPosition all share that
 * mapping from mAdPositions. onCreateViewHolder chooses a holder type from getItemViewType, and
 * onBindViewHolder fills item rows from the cursor or puts a supplied AdView into an ad card.
 * Tapping the star icon flips the item's starred flag through the content provider.
 */
package com.obvovia.rss.reader.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obvovia.rss.reader.PreferenceHandler;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.theme.ThemeUtils;
import com.obvovia.rss.reader.util.GlobalConstants;
import com.obvovia.rss.reader.util.HtmlUtils;
import com.news.mma.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import com.google.android.gms.ads.AdView;

public class FeedCursorAdapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and checked again in onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int CONTENT_TYPE = 1;
    private static final int AD_TYPE = 2;
    private static final int FOOTER_TYPE = 3;

    public interface ItemClickListener {
        void onClick(View v, int position);
        void onLongClick(View v, int position);
    }

    private ItemClickListener mClickListener;
    /**
     * Parses pub_date values in the stored pattern; dateTimeShortFormat then renders the parsed
     * date for display.
     */
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    DateFormat dateTimeShortFormat = new SimpleDateFormat("dd MMM, HH:mm", Locale.ENGLISH);

    private ImageLoader mImageLoader;
    private List<AdView> mBannerAds;
    private LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(0,0);

    /**
     * Adapter slots for ads, read by the loops below as ascending; a value p puts an ad at adapter
     * position p - 1, as isAdPosition checks position + 1.
     */
    private List<Integer> mAdPositions;

    public boolean mShowImages, mShowTitleOnly;
    private DisplayImageOptions mOptions;

    /**
     * Reads the image and title-only preferences once here, so later changes take effect only
     * through the public fields.
     */
    public FeedCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        mImageLoader = ImageLoader.getInstance();
        mBannerAds = new ArrayList<>();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mShowImages = PreferenceHandler.isShowImagesInListSet(sharedPreferences, context);
        mShowTitleOnly = PreferenceHandler.showTitleOnly(sharedPreferences, context);
        // Images are cached in memory and on disk and decoded as RGB_565 with integer subsampling
        // to save memory; resetViewBeforeLoading clears a recycled view's old bitmap before the
        // new one loads.
        mOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .resetViewBeforeLoading(true)
                .build();

        mAdPositions = Arrays.asList(GlobalConstants.BANNER_AD_POSITIONS);
    }

    /**
     * Turns an adapter position into a cursor row by subtracting the ad slots at or before it. For
     * example, with ad positions 5 and 12, offset 13 passes both and gives row 11, and offset 4
     * passes none and gives row 4.
     */
    @Override
    public int getCursorPosition(int offset) {
        int adsBeforeOffset = 0;
        // Stops at the first slot greater than offset, which is only correct while the list is
        // ascending.
        for (Integer adPosition : mAdPositions) {
            if (offset >= adPosition) {
                adsBeforeOffset++;
            } else {
                break;
            }
        }

        return offset - adsBeforeOffset;
    }

    /**
     * Moves the shared cursor to the row for an adapter position and returns that same cursor; if
     * the cursor is null or closed it is returned without moving. Only content positions map to a
     * real row.
     */
    public Cursor getItem(int position) {
        if (getCursor() != null && !getCursor().isClosed()) {
            getCursor().moveToPosition(getCursorPosition(position));
        }

        return getCursor();

    }

    /**
     * Returns the cursor row count plus the ad slots the list is long enough to reach, plus one
     * footer; an empty cursor gives 0, so no lone ad or footer is shown.
     */
    @Override
    public int getItemCount() {
        int itemCount = super.getItemCount();

        if (itemCount == 0) {
            return itemCount;
        }

        // fewer items than the first ad position: one trailing ad plus the footer
        if (itemCount > 0 && itemCount < mAdPositions.get(0)) {
            return itemCount + 2;
        }

        // A slot counts once the rows plus ads found so far reach its index (adPosition - 1), so
        // an ad can also be the last row before the footer. For example, 10 rows with slots 5 and
        // 12 gives 10 >= 4, then 11 >= 11, so 2 ads and 13 items in all.
        int adCount = 0;

        for (Integer adPosition : mAdPositions) {
            if ((itemCount + adCount) >= adPosition - 1) {
                adCount++;
            } else {
                break;
            }
        }

        // plus the footer
        return itemCount + adCount + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer test comes first, so the last position is never treated as an ad.
        if (position == getItemCount()-1) {
            // footer
            return FOOTER_TYPE;
        } else if (isAdPosition(position)) {
            // ad position..
            return AD_TYPE;
        }

        return CONTENT_TYPE;
    }

    /**
     * itemCount here is the total minus the footer. In a short list (fewer rows than the first
     * slot), the single ad sits just before the footer, at position equal to the row count.
     */
    @Override
    public boolean isAdPosition(int position) {
        int itemCount = getItemCount()-1;

        if (itemCount > 0 && itemCount < mAdPositions.get(0) && itemCount == position+1) {
            return true;
        }

        if (itemCount < mAdPositions.get(0)) {
            return false;
        }

        return mAdPositions.contains(position + 1);
    }

    @SuppressLint("Range")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor c, int position) {

        if (getItemViewType(position) == CONTENT_TYPE) {

            final FeedItemHolder feedItemHolder = (FeedItemHolder)holder;

            // Theme colours for the title and the rest of the row; both become grey once the
            // item's read flag is set.
            int normalColor = ThemeUtils.getThemeColor((Activity) getContext(), R.attr.textTitleColor);
            int boldColor = ThemeUtils.getThemeColor((Activity) getContext(), R.attr.textTitleColorBold);

            if (c.getInt(c.getColumnIndex("read")) > 0) {
                normalColor = Color.GRAY;
                boldColor = Color.GRAY;
            }

            String title = c.getString( c.getColumnIndex("title"));
            if (title == null) {
                title = "";
            }

            String desc = "";
            int titleLength = title.length();

            // Falls back to the content column when there is no description, so the preview still
            // has text.
            String fullDescription = c.getString( c.getColumnIndex("description"));
            if (fullDescription == null || fullDescription.isEmpty()) {
                fullDescription = c.getString( c.getColumnIndex("content"));
            }
            final SpannableString titleSpan;
            if (mShowTitleOnly) {
                titleSpan = new SpannableString(title);
            } else {
                if (fullDescription != null) {

                    fullDescription = HtmlUtils.stripTags(fullDescription);
                    fullDescription = HtmlUtils.stripUnhandledTags(fullDescription);

                    // The stripped text is cut to at most 500 characters before Html.fromHtml
                    // decodes entities, so the preview stays short however long the article is.
                    final int len = Math.min(fullDescription.length(), 500);
                    fullDescription = fullDescription.substring(0, len);
                    fullDescription = Html.fromHtml(fullDescription).toString();
                    desc = fullDescription;
                }


                titleSpan = new SpannableString(title + " - " + desc);
            }

            // The title part is bold in the bold colour, and everything after it uses the normal
            // colour; in title-only mode that second span has zero length.
            titleSpan.setSpan(new StyleSpan(Typeface.BOLD), 0,
                    titleLength, 0); // make the title bold
            titleSpan.setSpan(new ForegroundColorSpan(boldColor), 0,
                    titleLength, 0);

            titleSpan.setSpan(new ForegroundColorSpan(normalColor), titleLength,
                    titleSpan.length(), 0);


            feedItemHolder.titleView.setText( titleSpan );

            // If the date can't be parsed, the raw stored string is shown unchanged; a null value
            // leaves the date view empty.
            String dateString = c.getString( c.getColumnIndex("pub_date"));
            if( dateString != null) {
                try {
                    Date d = df.parse(dateString);
                    if (d != null){
                        dateString = dateTimeShortFormat.format(d);
                    }
                } catch (ParseException pe) {
                    Log.e("DATE PARSING", "Error parsing date..");
                }
            }
            feedItemHolder.dateView.setTextColor(normalColor);
            feedItemHolder.dateView.setText( dateString );

            String feedName = c.getString( c.getColumnIndex("feed_name"));
            titleSpan.setSpan(new ForegroundColorSpan(boldColor), 0,
                    titleLength, 0);
            feedItemHolder.feedNameView.setTextColor(normalColor);
            feedItemHolder.feedNameView.setText( feedName );

            try {
                if (mShowImages) {

                    String imageUrl = c.getString(c.getColumnIndex("image"));

                    // Hidden first so a recycled row never shows the previous item's picture while
                    // the new one loads or if this one has none.
                    feedItemHolder.imageView.setVisibility(View.GONE);

                    if (imageUrl != null && !imageUrl.isEmpty()) {

                        // relative image path: resolve against the item's link
                        if (!imageUrl.startsWith("http")) {
                            String link = c.getString(c.getColumnIndex("link"));
                            // Any malformed link or image path throws here and is caught below,
                            // which leaves the image hidden.
                            URL url = new URL(link);
                            imageUrl = new URL(url, imageUrl).toString();
                        }

                        mImageLoader.displayImage(imageUrl, feedItemHolder.imageView, mOptions, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                                // Loaded bitmaps shorter than 21 pixels are kept hidden rather
                                // than shown as a thin strip.
                                if (loadedImage.getHeight() < 21) {
                                    feedItemHolder.imageView.setVisibility(View.GONE);
                                    return;
                                }

                                feedItemHolder.imageView.setVisibility(View.VISIBLE);

                                super.onLoadingComplete(imageUri, view, loadedImage);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                feedItemHolder.imageView.setVisibility(View.GONE);
                                super.onLoadingFailed(imageUri, view, failReason);
                            }
                        });

                    }
                } else {
                    feedItemHolder.imageView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                feedItemHolder.imageView.setVisibility(View.GONE);
            }

            boolean starred = c.getInt( c.getColumnIndex("starred")) > 0;
            final Drawable starDrawable = starred ? ContextCompat.getDrawable(getContext(), R.drawable.starred) : ContextCompat.getDrawable(getContext(), R.drawable.unstarred);
            feedItemHolder.starredImageView.setImageDrawable(starDrawable);
            // The row's _id is stored as a String tag so the click handler can find the row
            // without holding the cursor, which moves as other rows bind.
            feedItemHolder.starredImageView.setTag(String.valueOf(c.getLong(c.getColumnIndex("_id"))));

            feedItemHolder.starredImageView.setOnClickListener((View v) -> {

                String ID = (String) v.getTag();

                Uri uri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_ITEM, ID);


                // Reads the current starred value from the provider, not from the bound cursor, so
                // the toggle is based on the stored state at click time.
                Cursor c2 = getContext().getContentResolver().query(uri, null, null, null, null);
                if( c2 != null ) {
                    if(c2.moveToFirst()) {
                        boolean currentlyStarred = c2.getInt( c2.getColumnIndex("starred")) > 0;
                        ContentValues values = new ContentValues();
                        if (currentlyStarred) {
                            values.put("starred", 0);
                        } else {
                            values.put("starred", 1);
                        }

                        getContext().getContentResolver().update(uri, values, null, null);
                    }
                    c2.close();
                }
            });

        } else if (getItemViewType(position) == FOOTER_TYPE) {
            // FOOTER TYPE
        } else if (getItemViewType(position) == AD_TYPE) {

            final BannerAdViewHolder bannerAdViewHolder = (BannerAdViewHolder) holder;

            // The number of ad slots before this position is the index into mBannerAds; for
            // example, with slots 5 and 12, position 11 maps to row 10 and so to ad 1.
            int adNumber = position - getCursorPosition(position);

            ViewGroup adCardView = bannerAdViewHolder.adCardView;

            if (!mBannerAds.isEmpty() && mBannerAds.size() > adNumber) {
                try {
                    AdView bannerAdView = mBannerAds.get(adNumber);
                    adCardView.setVisibility(View.VISIBLE);

                    if (adCardView.getChildCount() > 0) {
                        adCardView.removeAllViews();
                    }

                    // An AdView can only have one parent, so it is detached from any card it was
                    // last put in before being added here.
                    if (bannerAdView.getParent() != null) {
                        ((ViewGroup)bannerAdView.getParent()).removeView(bannerAdView);
                    }

                    adCardView.addView(bannerAdView);
                    return;
                } catch (IndexOutOfBoundsException ignored) {}
            }
            // When no banner exists for this index, the card is hidden instead of left empty.
            adCardView.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == AD_TYPE) {
            View adView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_banner_ad, parent, false);
            return new BannerAdViewHolder(adView);
        }
        else if (viewType == FOOTER_TYPE) {
            View footerView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.main_fragment_listview_footer, parent, false);
            return new FooterViewHolder(footerView);
        } else {
            // rss item..
            View v = View.inflate(parent.getContext(), R.layout.main_fragment_item_list, null);
            return new FeedItemHolder(v);
        }

    }

    /**
     * Replaces the banner list, which is indexed by ad number in onBindViewHolder; rows already
     * bound keep their current ad until rebound.
     */
    public void setBannerAds(List<AdView> bannerAds) {
        mBannerAds = bannerAds;
    }

    /**
     * The listener gets adapter positions, which include ad slots; getItem or getCursorPosition
     * turn them into cursor rows.
     */
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    /**
     * Holds the container that a banner AdView is added to when an ad slot is bound.
     */
    class BannerAdViewHolder extends RecyclerView.ViewHolder {
        ViewGroup adCardView;

        BannerAdViewHolder(View itemView) {
            super(itemView);
            adCardView = itemView.findViewById(R.id.ad_card_view);
        }
    }

    /**
     * Caches the row's views so binding doesn't search the layout again, and sends row taps and
     * long presses to mClickListener.
     */
    public class FeedItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        ImageView imageView;
        ImageView starredImageView;
        TextView titleView;
        TextView feedNameView;
        TextView dateView;

        FeedItemHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.rss_item_title);
            dateView = itemView.findViewById(R.id.rss_item_date);
            feedNameView = itemView.findViewById(R.id.rss_item_feed);
            starredImageView = itemView.findViewById(R.id.rss_item_starred);
            imageView = itemView.findViewById(R.id.rss_item_image);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(mClickListener != null) mClickListener.onClick(v, getBindingAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns true even with no listener set, so the long press is always consumed.
            if(mClickListener != null) mClickListener.onLongClick(v, getBindingAdapterPosition());
            return true;
        }

    }

    /**
     * The footer has no data to bind; taps on it go to the same listener with the footer's adapter
     * position.
     */
    public class FooterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public FooterViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(mClickListener != null) mClickListener.onClick(v, getBindingAdapterPosition());
        }
    }

}
