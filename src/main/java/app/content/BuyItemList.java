/*
 * Extends the base item list with one extra row. addExtraItems appends a BuyAction to the list it
 * is handed. That row restyles the shared row holder with the purchase icon, title, subtitle and
 * colors. Clicking it shows the ad placeholder through the hosting MainActivity.
 */
package app.content;

import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.galdenor.cdisplay.MainActivity;
import com.galdenor.cdisplay.R;
import com.galdenor.cdisplay.ad.AdPlaceHolder;

import java.util.List;

/**
 * Home list that puts its BuyAction row (buy://app, opening the house ad) first.
 */
public class BuyItemList extends BaseItemList {
    private class BuyAction extends BaseItemList.ListItem {
        public BuyAction() {
            super(Uri.parse("buy://app"));
        }

        @Override
        public void bindView(BaseItemList.RowHolder holder) {
            // The base binding runs first so that the icon, text and colors set below override
            // whatever it assigned.
            super.bindView(holder);

            final TextView subtitle = holder.itemView.findViewById(R.id.item_buy_subtitle_v2);
            // Clears any tint left on the recycled icon view so the buy icon shows in its own
            // colors.
            holder.iconView.clearColorFilter();
            final Resources res = holder.itemView.getResources();
            holder.iconView.setImageResource(R.drawable.ic_buy_app);
            holder.titleView.setText(R.string.buy_title);
            holder.titleView.setTextColor(res.getColor(R.color.buy_title_color));
            holder.itemView.setBackgroundColor(res.getColor(R.color.buy_background));
            holder.subtitleView.setTextColor(res.getColor(R.color.buy_subtitle_color));
            holder.subtitleView.setText(R.string.buy_subtitle);
            subtitle.setTextColor(res.getColor(R.color.buy_subtitle_color));
            subtitle.setVisibility(View.VISIBLE);
        }

        @Override
        public int getViewType() {
            // Returns view type 2 for this row. bindView looks up item_buy_subtitle_v2, so the
            // layout used for this row must contain that view, or the setTextColor call on the
            // null result throws.
            return 2;
        }

        @Override
        public void onClick(View view) {
            // The owning list may have no activity, so the ad is shown only when one is present.
            final MainActivity activity = (MainActivity) BuyItemList.this.getActivity();
            if (activity != null) {
                AdPlaceHolder.showAd(activity);
            }
        }
    }

    @Override
    public void addExtraItems(List list) {
        list.add(new BuyAction());
    }
}
