/*
 * Turns a list of document file paths into rows showing a type icon, the name without extension,
 * the extension and the size read from the file on disk. Paths are added one at a time through
 * add, which only appends, so a list already on screen needs notifyDataSetChanged to redraw.
 * Tapping a row's media area wraps the file in a FileProvider content URI with a read grant and
 * opens a chooser so the user can pick a viewer.
 */
package com.brinovik.app.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.io.Files;
import com.brinovik.app.android.R;

import java.io.File;
import java.util.ArrayList;

public class DocumentAdapter extends BaseAdapter {

    private Context mContext;
    LayoutInflater inflater;

    /**
     * Absolute file paths in the order they were added; each position indexes this list.
     */
    ArrayList<String> itemList = new ArrayList<String>();

    public DocumentAdapter(Context context) {
        this.mContext = context;
        inflater = (LayoutInflater.from(context));
    }

    public void add(String path) {
        itemList.add(path);
    }


    public int getCount() {
        return itemList.size();
    }

    public Object getItem(int i) {
        return null;
    }

    public long getItemId(int i) {
        return 0;
    }

    /**
     * Listeners and texts are set again on every bind because rows are reused for other positions.
     */
    public View getView(final int position, View view, ViewGroup viewgroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.document_adapter, null);
        }

        ImageView imgType = view.findViewById(R.id.img_type);
        TextView file_name = view.findViewById(R.id.file_name);
        TextView file_size = view.findViewById(R.id.file_size);
        TextView file_type = view.findViewById(R.id.file_type);
        LinearLayout doc_media = view.findViewById(R.id.doc_media);
        // Guava returns the extension without its dot, or an empty string when the name has none.
        String fileType = Files.getFileExtension(itemList.get(position));
        // "pdf" gets its own icon, while "doc" and "docx" share one; the match ignores case.
        if (fileType.equalsIgnoreCase("pdf")) {
            imgType.setImageResource(R.drawable.pdf_media);
        } else if (fileType.equalsIgnoreCase("docx")) {
            imgType.setImageResource(R.drawable.doc_media);
        } else if (fileType.equalsIgnoreCase("doc")) {
            imgType.setImageResource(R.drawable.doc_media);
        }
        file_type.setText("Type : " + fileType);
        file_name.setText(Files.getNameWithoutExtension(itemList.get(position)));
        // Integer division truncates twice: a file of 2,621,440 bytes is 2560 Kb, which is at
        // least 1024, so it shows "2 Mb". A 1023-byte file shows "0 Kb".
        long size = new File(itemList.get(position)).length() / 1024;  //length in kb
        String sizeTxt;
        if (size >= 1024) {   //>= 1 Mb
            sizeTxt = (size / 1024) + " Mb";  //Mb
        } else {
            sizeTxt = size + " Kb";   //Kb
        }
        file_size.setText("Size : " + sizeTxt);


        // Set on each bind, so the click uses the position this row holds now.
        doc_media.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File file = new File(itemList.get(position));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Through the app's FileProvider, as ImageAdapter opens images, with the type of
                // the file's extension so viewer apps match it.
                intent.setDataAndType(FileProvider.getUriForFile(mContext,
                        mContext.getApplicationContext().getPackageName() + ".com.btxtd.app.provider", file),
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType.toLowerCase()));
                // Without the read grant the receiving app could not open the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooser = Intent.createChooser(intent, "Choose an application to open with:");
                mContext.startActivity(chooser);
            }
        });

        return view;
    }
}
