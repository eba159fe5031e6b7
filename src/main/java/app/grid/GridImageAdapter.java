/*
 * Feeds a GridView with one cell per photo record from the list given at construction, and
 * recycles cell views by keeping a holder in each view's tag. For each cell, the image address is
 * built from the record's server, bucket and filename fields. It is handed to an ImageLoader,
 * which fills the cell's ImageView and uses its ProgressBar. The adapter keeps the list by
 * reference, so later changes to it show after the next notifyDataSetChanged.
 */
package app.grid;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.image.ImageLoader;
import app.storage.PhotoRecord;

import com.obrenex.frame.photocollageart.R;

import java.util.List;

public class GridImageAdapter extends BaseAdapter {

    private List items = null;

    private LayoutInflater inflater;

    /**
     * One loader per adapter, built from the activity in the constructor and shared by every cell.
     */
    ImageLoader imageLoader ;

    public GridImageAdapter(Activity activity, List photos) {
        imageLoader = new ImageLoader(activity);
        inflater = (LayoutInflater) activity.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);

        items = photos;
        notifyDataSetChanged();

    }
    @Override
    public int getCount(){
        // A null list gives an empty grid instead of a crash.
        if (items == null) {
            return 0;
        }
		return items.size();
	}

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable id, so the position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        // A new view is inflated and its children looked up once, then stored in the tag so
        // recycled views skip findViewById while scrolling.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.photocollageart_gridview_image_item, null);
            holder = new ViewHolder();
            holder.image = vi.findViewById(R.id.imageresizegridview);
            holder.progressBar = vi.findViewById(R.id.loadkhunghinhienthi);
           vi.setTag(holder);
        }else{
            holder = (ViewHolder)vi.getTag();
        }

        // Entries are cast to PhotoRecord, so the list may hold only PhotoRecord or null; a null
        // entry skips loading, so a recycled cell keeps its earlier content.
        PhotoRecord photo = (PhotoRecord) items.get(position);

      if (photo != null) {
          // For example, server 5, bucket 7 and filename a.jpg give an address ending in
          // img5/7/a.jpg.
          String urlImg = "http://imagizer.imageshack.us/a/img"+ String.valueOf(photo.server) + "/"+ String.valueOf(photo.bucket)+"/"+photo.filename;
            imageLoader.displayImage(urlImg, holder.image, holder.progressBar);
        }



        return vi;
	}

    private class ViewHolder {
        ImageView image;
        ProgressBar progressBar;
    }

}
