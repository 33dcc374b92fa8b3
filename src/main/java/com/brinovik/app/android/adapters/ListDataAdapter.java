/*
 * Backs a list of group members: each row shows a nickname (with a creator suffix for the group
 * creator), an admin badge and a profile picture loaded through Fresco. Tapping a row may open a
 * dialog whose call, make-admin, remove-admin and delete entries are shown or hidden based on the
 * signed-in user's role and on the member's admin and calling status. Every action is handed to
 * the OnKickListener given at construction, together with the row position. The adapter never
 * changes its own list; any change to the members happens outside it.
 */
package com.brinovik.app.android.adapters;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.parse.ParseUser;
import com.brinovik.app.android.R;
import com.brinovik.app.android.models.PUser;
import com.brinovik.app.android.modification.models.GroupMemberList.GroupMember;
import com.brinovik.app.android.utils.Constants;
import com.brinovik.app.android.network.Preferences;
import com.brinovik.app.android.utils.Utils;

import java.util.List;

public class ListDataAdapter extends BaseAdapter
{

    private float x, xu, xm;
    private Context mContext;
    private PUser user;
    private List<GroupMember> mdata;
    private int flag_tras = 0;
    /**
     * Object id of the group's creator, compared with row user ids and with the signed-in user's
     * id to choose labels and dialog entries; equals is called on it, so it must be non-null.
     */
    private final String creatorId;
    private OnKickListener listener;
    /**
     * Signed-in user's role in this group as given by the caller; only the value 1 matters, and it
     * lets a non-creator delete ordinary members.
     */
    private int adminStatus = -1;


    public ListDataAdapter(Context context, List<GroupMember> data, String creatorId, OnKickListener kickListener, int adminStatus)
    {
        this.mContext = context;
        this.mdata = data;
        this.creatorId = creatorId;
        this.listener = kickListener;
        this.adminStatus = adminStatus;
        // Signed-in user captured once; showOptions compares its id with the row's user id to hide
        // the call entry on the user's own row.
        user = (PUser) ParseUser.getCurrentUser();
    }

    @Override
    public int getCount()
    {
        return mdata.size();
    }

    @Override
    public GroupMember getItem(int position)
    {
        return mdata.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Positions double as ids, so ids change whenever the list is reordered or shrinks.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {

        final GroupMember data = mdata.get(position);

        ViewHolder holder;
        LayoutInflater inflater = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        // Rows are recycled: a new view gets a ViewHolder stored as its tag and a reused view
        // hands it back, so findViewById runs only once per view.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.item_list_members, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tv_Username.setText(data.getNickname());

        // The nickname is always set first, so a recycled row that last showed the creator loses
        // the suffix when it shows anyone else.
        if (creatorId.equals(data.getUserId()))
        {
            holder.tv_Username.setText(data.getNickname() + mContext.getResources().getString(R.string.creator));
        }
        // The badge is set in both branches so a reused row never keeps the previous member's
        // badge.
        if (data.getAdminStatus() == 1)
        {
            holder.iv_admin.setVisibility(View.VISIBLE);
        } else
        {
            holder.iv_admin.setVisibility(View.GONE);
        }
        // The URL is built before the check but used only when the image name is non-empty;
        // otherwise the placeholder resource is shown.
        String userImageUrl = Constants.PARSE_FILES_URL + data.getUserImage();

        if (data.getUserImage() != null && !data.getUserImage().isEmpty())
        {
            // Decoding is downsampled toward 160x160 to keep memory low, and passing the old
            // controller lets Fresco reuse the recycled view's controller.
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(userImageUrl))
                    .setProgressiveRenderingEnabled(true)
                    .setAutoRotateEnabled(true)
                    .setResizeOptions(new ResizeOptions(160, 160))
                    .setLocalThumbnailPreviewsEnabled(true)
                    .build();
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(imageRequest)
                    .setOldController(holder.ic_Member.getController())
                    .build();
            holder.ic_Member.setController(controller);
        } else
        {
            holder.ic_Member.setImageResource(R.drawable.ic_profile_placeholder);
        }

        holder.icLeave.setEnabled(false);

        // Listeners are reattached on every bind, so the captured position and member match the
        // row now shown and not the one the view was first made for.
        holder.icLeave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                flag_tras = 0;
                // Slides the row content back to its resting x offset before the kick is reported.
                ObjectAnimator.ofFloat(holder.parentLayout, "translationX", 0).start();
                if (listener != null)
                {
                    listener.onKick(position);
                }
            }
        });


        holder.rootLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A creator gets the dialog for every row except the creator's own. For anyone
                // else the creator-equality terms are false on this branch, so the dialog opens
                // only on another member's row whose calling status is not "0".
                if (creatorId.equals(ParseUser.getCurrentUser().getObjectId()))
                {
                    if (!creatorId.equals(mdata.get(position).getUserId()))
                        showOptions(v, data, position);
                } else if (!mdata.get(position).getUserId().equals(ParseUser.getCurrentUser().getObjectId())
                        && (!user.getObjectId().equals(data.getUserId()) && !data.getCallingStatus().equals("0")
                        || creatorId.equals(ParseUser.getCurrentUser().getObjectId()) && data.getAdminStatus() != 1
                        || creatorId.equals(ParseUser.getCurrentUser().getObjectId())))
                {
                    showOptions(v, data, position);
                }
            }
        });

        return convertView;
    }

    private void showOptions(View v, GroupMember data, int position)
    {
        final Dialog dialog = Utils.makeDialog(R.layout.dialog_group_info_item, v.getContext());
        ConstraintLayout removeAdminLayout = dialog.findViewById(R.id.remove_admin_layout);

        // The call entry shows only when the row is not the captured user and the member's calling
        // status is not "0".
        if (!(user.getObjectId().equals(data.getUserId()) || data.getCallingStatus().equals("0")))
        {
            dialog.findViewById(R.id.call_layout).setVisibility(View.VISIBLE);
        } else
        {
            dialog.findViewById(R.id.call_layout).setVisibility(View.GONE);
        }
        // Make-admin is offered only by the creator, for a non-admin, while the stored admin count
        // is at most 9. For example, a stored 9 shows it and 10 hides it, and a missing value
        // reads as -1 and shows it.
        if (creatorId.equals(ParseUser.getCurrentUser().getObjectId()) && data.getAdminStatus() != 1 && Preferences.getIntValue(mContext, Constants.ADMIN_COUNT, -1) <= 9)
        {
            dialog.findViewById(R.id.make_admin_layout).setVisibility(View.VISIBLE);
        } else
        {
            dialog.findViewById(R.id.make_admin_layout).setVisibility(View.GONE);
        }

        // The creator always sees delete, and sees remove-admin only on an admin's row.
        if (creatorId.equals(ParseUser.getCurrentUser().getObjectId()))
        {
            if (data.getAdminStatus() == 1)
            {

                dialog.findViewById(R.id.remove_admin_layout).setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.delete_layout).setVisibility(View.VISIBLE);
            } else
            {
                dialog.findViewById(R.id.remove_admin_layout).setVisibility(View.GONE);
                dialog.findViewById(R.id.delete_layout).setVisibility(View.VISIBLE);
            }
        } else
        {
            dialog.findViewById(R.id.remove_admin_layout).setVisibility(View.GONE);
            // A non-creator never sees remove-admin, and sees delete only when the caller marked
            // them admin (1) and the row is neither an admin nor the creator.
            if (adminStatus == 1)
            {
                if (data.getAdminStatus() != 1 && !creatorId.equals(data.getUserId()))
                {
                    dialog.findViewById(R.id.delete_layout).setVisibility(View.VISIBLE);
                } else
                {
                    dialog.findViewById(R.id.delete_layout).setVisibility(View.GONE);
                }
            } else
            {
                dialog.findViewById(R.id.delete_layout).setVisibility(View.GONE);
            }
        }
        Log.d("ListDataAdapter", "onClick   " + dialog.isShowing());
        // Every entry reports to the listener if one is set and then closes the dialog; make-admin
        // passes role 1 and remove-admin passes role 0 to the same callback.
        dialog.findViewById(R.id.make_admin_layout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    listener.onMakeAdmin(data.getUserId(), position, 1);
                }
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.call_layout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    listener.onPhoneCall(data);
                }
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.delete_layout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    listener.onDelete(data.getUserId(), position);
                }
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.remove_admin_layout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    listener.onMakeAdmin(data.getUserId(), position, 0);
                }
                dialog.dismiss();
            }
        });

    }

    public class ViewHolder
    {
        private TextView tv_Username;
        private ImageView icLeave;
        private LinearLayout parentLayout;
        private RelativeLayout rootLayout;
        private SimpleDraweeView ic_Member;
        private TextView iv_admin;

        ViewHolder(View convertView)
        {
            tv_Username = convertView.findViewById(R.id.tv_member_name);
            ic_Member = convertView.findViewById(R.id.ic_member);
            parentLayout = convertView.findViewById(R.id.lay_room_info_parent);
            rootLayout = convertView.findViewById(R.id.parent_lay_item_list_members);
            icLeave = convertView.findViewById(R.id.ic_left_conversation);
            iv_admin = convertView.findViewById(R.id.iv_admin);
        }
    }

    /**
     * Receives every row action; positions are the ones bound when the row was last shown.
     */
    public interface OnKickListener
    {
        public void onKick(int position);

        void onPhoneCall(GroupMember member);

        void onMakeAdmin(String userId, int position, int role);

        void onDelete(String userId, int position);
    }
}
