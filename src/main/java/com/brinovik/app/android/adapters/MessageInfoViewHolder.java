/*
 * Holds the picture, name and time views of one message-info row, looked up once when the row is
 * created so MessageInfoAdapter can bind them directly.
 */
package com.brinovik.app.android.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.brinovik.app.android.R;

public class MessageInfoViewHolder extends RecyclerView.ViewHolder
{
    public final SimpleDraweeView img_member;
    public final TextView tv_member_name;
    public final TextView tv_read_date;

    public MessageInfoViewHolder(View view)
    {
        super(view);
        img_member = view.findViewById(R.id.img_member);
        tv_member_name = view.findViewById(R.id.tv_member_name);
        tv_read_date = view.findViewById(R.id.tv_read_date);
    }
}
