/*
 * Fills list cells for flyers from cell_flyer, reusing recycled cells through a ViewHolder kept in
 * the view tag. Each bind shows a "new" label for unseen flyers and sets the title. It then loads
 * the flyer image through the ImageCacheManager passed in, with a progress bar shown until the
 * load callback runs. Tapping a cell opens FlyerOverlayActivity with the flyer serialized under
 * the "FLYER" extra, the key that activity reads back.
 */
package de.zenverio.freizeitparkcheck.flyer;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.flyer.FlyerContent;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;

import java.util.List;

public class FlyerAdapter extends ArrayAdapter<FlyerContent> {
    private Context context;
    private ImageCacheManager cacheManager;

    private class ViewHolder {
        ImageView flyerImageView;
        TextView newTextView;
        TextView flyerNameTextView;
        ProgressBar progressBar;
    }

    public FlyerAdapter(Context c, int textViewResourceId, List<FlyerContent> flyerList, ImageCacheManager cacheManager) {
        super(c, textViewResourceId, flyerList);
        this.context = c;
        this.cacheManager = cacheManager;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.cell_flyer, null);
            ViewHolder holder = new ViewHolder();
            holder.flyerImageView = convertView.findViewById(R.id.flyerImageView);
            holder.newTextView = convertView.findViewById(R.id.newLabel);
            holder.flyerNameTextView = convertView.findViewById(R.id.flyerName);
            holder.progressBar = convertView.findViewById(R.id.progressBar);
            // The progress bar is tinted only once, at inflation; recycled cells keep the tint, so
            // binds don't repeat it.
            holder.progressBar.getIndeterminateDrawable().setColorFilter(context.getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
            convertView.setTag(holder);
        }


        ViewHolder holder = (ViewHolder) convertView.getTag();

        final FlyerContent flyer = this.getItem(position);

        if (flyer == null) {
            return convertView;
        }

        // This is reset on every bind because a recycled cell may have had its bar hidden by an
        // earlier load.
        holder.progressBar.setVisibility(View.VISIBLE);

        // INVISIBLE rather than GONE keeps the label's space, so the cell layout doesn't shift
        // between seen and unseen flyers.
        holder.newTextView.setVisibility(flyer.isSeen() ? View.INVISIBLE : View.VISIBLE);
        holder.flyerNameTextView.setText(flyer.getTitle());

        // The callback hides the progress bar whether success is true or false, so a failed load
        // still ends the spinner.
        cacheManager.load(flyer.getImage(), holder.flyerImageView, (success, imageData) -> holder.progressBar.setVisibility(View.GONE), 240);

        convertView.setOnClickListener(view -> {
            // Only the label view is hidden here and the flyer's seen flag is left unchanged, so a
            // rebind with the same data shows the label again.
            holder.newTextView.setVisibility(View.INVISIBLE);
            Intent intent = new Intent(context, FlyerOverlayActivity.class);
            intent.putExtra("FLYER", flyer);
            context.startActivity(intent);
        });

        return convertView;
    }

    /**
     * Every position reports id 0, so item ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int id) {
        return 0;
    }
}
