/*
 * Fills a RecyclerView with members' receipts for one message: each row shows the member's
 * nickname, a Fresco-loaded profile picture and one formatted time. The isRead flag picks, for
 * every row alike, whether the read or the delivery timestamp is used. getDate turns the stored
 * UTC text into epoch milliseconds and returns 0 when there is nothing to show, which the binder
 * renders as empty text.
 */
package com.brinovik.app.android.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.brinovik.app.android.R;
import com.brinovik.app.android.modification.models.ReadData;
import com.brinovik.app.android.utils.Constants;
import com.brinovik.app.android.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MessageInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private List<ReadData> readDataArrayList;
    private boolean isRead;
    private final Context mContext;

    public MessageInfoAdapter(Context mContext, List<ReadData> readDataArrayList, boolean isRead)
    {
        this.readDataArrayList = readDataArrayList;
        this.isRead = isRead;
        this.mContext = mContext;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflating against the parent with attachToRoot false applies the parent's layout params,
        // while RecyclerView does the attaching itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_message_info, parent, false);
        return new MessageInfoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        MessageInfoViewHolder messageInfoViewHolder = (MessageInfoViewHolder) holder;
        ReadData readData = readDataArrayList.get(position);
        messageInfoViewHolder.tv_member_name.setText(readData.getNickname());
        setImageOnView(mContext, readData.getUserImage(), messageInfoViewHolder.img_member);
        // isRead fixes for the whole list whether read or delivery times are shown.
        // A missing or unparseable date (getDate gives 0) shows no time.
        if (isRead)
        {
            long readDate = getDate(readData.getReadDate());
            messageInfoViewHolder.tv_read_date.setText(readDate == 0 ? "" : Utils.formatListMessageTimestamp(readDate));
        } else
        {
            long deliveredDate = getDate(readData.getDeliveredDate());
            messageInfoViewHolder.tv_read_date.setText(deliveredDate == 0 ? "" : Utils.formatListMessageTimestamp(deliveredDate));
        }
    }

    /**
     * Same loading rule as the member list: a Fresco request downsampled toward 160x160 when an
     * image name exists, and the placeholder resource when it is null or empty.
     */
    private void setImageOnView(Context mContext, String profileImgUrl, SimpleDraweeView ivProfile)
    {
        String userImageUrl = Constants.PARSE_FILES_URL + profileImgUrl;

        if (profileImgUrl != null && !profileImgUrl.isEmpty())
        {
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(userImageUrl))
                    .setProgressiveRenderingEnabled(true)
                    .setAutoRotateEnabled(true)
                    .setResizeOptions(new ResizeOptions(160, 160))
                    .setLocalThumbnailPreviewsEnabled(true)
                    .build();
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(ivProfile.getController())
                    .build();
            ivProfile.setController(controller);
        } else
        {
            ivProfile.setImageResource(R.drawable.ic_profile_placeholder);
        }
    }

    @Override
    public int getItemCount()
    {
        // A null list counts as empty, so the RecyclerView binds no rows.
        return readDataArrayList == null ? 0 : readDataArrayList.size();
    }

    /**
     * Parses a timestamp in the yyyy-MM-dd'T'HH:mm:ss.SSS'Z' form and returns epoch milliseconds
     * for the list formatter, or 0 when the date is missing or in another form.
     */
    public long getDate(String dateIn)
    {
        // The trailing Z is a quoted literal, so the zone comes only from setTimeZone;
        // "10:00:00.000Z" is read as 10:00 UTC.
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try
        {
            // Null or malformed input throws here; the catch returns 0 so the row shows no time.
            date = utcFormat.parse(dateIn);
        } catch (Exception e)
        {
            e.printStackTrace();
            return 0;
        }

        // Formatting and re-parsing with the same pattern and the same default zone gives back the
        // same instant, so the result equals the UTC parse above.
        SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        localFormat.setTimeZone(TimeZone.getDefault());
        String localString = localFormat.format(date);
        try
        {
            date = localFormat.parse(localString);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // Calendar only converts the Date to epoch milliseconds here.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.getTimeInMillis();
    }
}
