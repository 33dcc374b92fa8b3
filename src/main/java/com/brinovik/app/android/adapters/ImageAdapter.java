package com.brinovik.app.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.List;

public class ImageAdapter extends BaseAdapter {

    private Context mContext;
    private static final int PADDING = 4;
    /**
     * Static and overwritten by each constructor call, so two adapters with different widths share
     * the last one set.
     */
    private static int WIDTH = 100;
    private static int HEIGHT = 100;

    private List<String> mImagePaths;

    public ImageAdapter(Context c, List<String> imageList, int width) {

        mContext = c;
        mImagePaths = imageList;
        WIDTH = width;
        HEIGHT = width;
    }

    @Override
    public int getCount() {
        return mImagePaths.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position,
                        View convertView,
                        ViewGroup parent) {
        // Recycled views are the ImageViews this adapter created, so the cast holds.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(mContext);
            // The list parent, such as a GridView, needs AbsListView.LayoutParams on its children.
            // Width and height are equal, which makes the cells square.
            imageView.setLayoutParams(new AbsListView.LayoutParams(WIDTH, HEIGHT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // Glide clears any earlier request on a reused view, so a late thumbnail does not land in
        // the wrong cell.
        Glide.with(mContext)
                .load(new File(mImagePaths.get(position)))
                .apply(RequestOptions.overrideOf(WIDTH, HEIGHT))
                .into(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    File file = new File(mImagePaths.get(position));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri fileuri = null;
                    // getUriForFile throws IllegalArgumentException for a path outside the
                    // provider's configured roots. That exception is caught below, along with a
                    // missing viewer app.
                    fileuri = FileProvider.getUriForFile(mContext,
                            mContext.getApplicationContext().getPackageName() + ".com.btxtd.app.provider",
                            file);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(fileuri, "image/*");
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return imageView;
    }
}
