/*
 * Feeds a RecyclerView of download rows from a list of FileInfo, filling in name, size text,
 * status, progress, a thumbnail and a status-dependent action icon. Thumbnails are looked up in a
 * dwn-p folder under the external cache. A missing thumbnail is requested from the owner through
 * DownloadAdapterTask.imgDownloadRequest, and when a local broadcast reports the saved image for a
 * row's video id, that holder's receiver loads it. Rows without a thumbnail URL get a bundled
 * asset icon chosen by the file's extension. The adapter keeps the list by reference, so the owner
 * must notify it after changing the list.
 */
package com.pelbevan.ex.videx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class DownloadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private  Context _context_;
    private List<FileInfo> _fileInfos_;
    private DownloadAdapterTask _taskListener_;
    /**
     * Must be set through setOnItemClickListener before any row is tapped, because the row click
     * handler calls it directly.
     */
    public OnItemClickListener _clickListener_ = null;
    public DownloadAdapter(List<FileInfo> _fileInfos_, Context _context_, DownloadAdapterTask _dTask_)
    {
        this._fileInfos_ = _fileInfos_;
        this._context_ = _context_;
        this._taskListener_ = _dTask_;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {

        View v = LayoutInflater.from(_context_).inflate(R.layout.download_status_v3, parent, false);
        return new ItemViewHolder(v);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder _holder_, int pos)
    {
        final ItemViewHolder viewHolder = ((ItemViewHolder) _holder_);
        // The receiver later loads the image from this folder, so a thumbnail shows only if it is
        // saved here under suggest_name_out.
        File img_dr = new File( _context_.getExternalCacheDir().getAbsolutePath() + "/dwn-p");
        FileInfo fileInfo = _fileInfos_.get(pos);

        viewHolder._itemName_.setText(fileInfo.getName());
        viewHolder._downloadPerSize_.setText(fileInfo.getDownloadPerSize());
        viewHolder._itemStatus_.setText(fileInfo.getStatusText());
        viewHolder._progressBar_.setProgress(fileInfo.getProgress());
        final String display_img = fileInfo.getImg();
        final String display_media = fileInfo.getMedia();
        if (display_img != null)
        {

            Log.i("VideoEx", "display_img");
            Log.i("VideoEx", display_img);
            // The video id is passed as the label, so for host 2 the same video always maps to the
            // same cached file name, and the exists check finds it on later binds.
            final String suggest_name_out = AppContract.imgNameSuggestion(display_img, fileInfo.getVid(), fileInfo.getHost());

            viewHolder._img = new File(img_dr, suggest_name_out);
            if (viewHolder._img.exists())
            {
                viewHolder._itemImg_.setImageURI(Uri.parse(viewHolder._img.toString()));
            }
            else {
                // thumbnail not cached yet: clear the recycled view and ask the host to download it
                viewHolder._itemImg_.setImageDrawable(null);
                // The array order is image URL, video id, target file name; the implementer reads
                // the values by position.
                final String _img_[] = {display_img, fileInfo.getVid(), suggest_name_out};
                _taskListener_.imgDownloadRequest(_img_);
            }
        }
        else
        {
            Log.i("VideoEx", "!display_img");
            // For example, a save title of "clip.mp4" gives extension "mp4", and the asset path
            // becomes "AA/mp4.png".
            final String suggest_name  = AppContract.mediaFileName(fileInfo.getSaveTitle());
            final String __exn_ = AppContract.mediaExtension(suggest_name );
            Log.i("DoA-", __exn_);
            final String  suggest_name_out = AppContract.media_img(__exn_);
            final AssetManager __assetManager__ = _context_.getAssets();
            // If the asset cannot be opened, the IOException is swallowed and the recycled view
            // keeps whatever image it showed before.
            try {
                InputStream _is_ = __assetManager__.open(suggest_name_out);
                final Bitmap __file_img_ = BitmapFactory.decodeStream(_is_);
                viewHolder._itemImg_.setImageBitmap(__file_img_);
                _is_.close();
            } catch (IOException e)
            {
            }
        }
        // Button icon by status: complete shows done; connect error, paused and download error show
        // play; connecting and downloading show pause. Any other status keeps the icon the view
        // already had.
        if (fileInfo.getStatus() == FileInfo.STATUS_COMPLETE) {
            viewHolder._buttonImg_.setImageResource(R.drawable.ex_click_done_selector);
        }
        if (fileInfo.getStatus() == FileInfo.STATUS_PAUSED || fileInfo.getStatus() == FileInfo.STATUS_DOWNLOAD_ERROR || fileInfo.getStatus() == FileInfo.STATUS_CONNECT_ERROR) {
            viewHolder._buttonImg_.setImageResource(R.drawable.ex_click_play_selector);
        }
        if (fileInfo.getStatus() == FileInfo.STATUS_CONNECTING || fileInfo.getStatus() == FileInfo.STATUS_DOWNLOADING) {
            viewHolder._buttonImg_.setImageResource(R.drawable.ex_click_pause_selector);
        }
        // Set last so that the click handlers and the broadcast receiver act on this row's current
        // item, not on the item the recycled view held before.
        viewHolder._vid_ = fileInfo.getVid();
        viewHolder._fileInfo_ = fileInfo;
    }

    public final class ItemViewHolder  extends  RecyclerView.ViewHolder
    {
        public final TextView _itemName_;
        public final ImageView _itemImg_;
        public final TextView _downloadPerSize_;
        public final ImageView _buttonImg_;
        public final TextView _itemStatus_;
        public final ProgressBar _progressBar_;
        public String _vid_;
        public File _img;
        public FileInfo _fileInfo_;

        public ItemViewHolder(View itemView)
        {
            super(itemView);
            _itemImg_ = itemView.findViewById( R.id.dw_icon );
            _itemName_ = itemView.findViewById(R.id.dw_title);
            _downloadPerSize_ = itemView.findViewById(R.id.dw_dataPerSize);
            _itemStatus_ = itemView.findViewById(R.id.dw_status);
            _progressBar_ = itemView.findViewById(R.id.dw_progressBar);
            _buttonImg_ = itemView.findViewById(R.id.downloadImg);
            _progressBar_.getProgressDrawable().setColorFilter(Color.parseColor("#009966"), PorterDuff.Mode.SRC_IN);
            _buttonImg_.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Passes the FileInfo from the most recent bind; before the first bind this is
                    // null.
                    _taskListener_.actionButton(_fileInfo_);
                }
            });
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // getAdapterPosition can return RecyclerView.NO_POSITION while a layout update
                    // is pending.
                    _clickListener_.OnItemClick(view, getAdapterPosition(), _fileInfo_);
                }
            });
        }
        /**
         * Each holder has its own receiver. Extra "id_r" carries the video id of a saved thumbnail
         * and "id" carries a failed one. The image is reloaded only when the id equals this
         * holder's current _vid_, so broadcasts for other rows are ignored.
         */
        private BroadcastReceiver _pic_download_complete = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent __intent)
            {
                String _id_ = __intent.getStringExtra("id_r");
                String _id_err = __intent.getStringExtra("id");
                if (_id_ != null)
                {
                    Log.i("DA", "RECEIVER");
                    Log.i("DA", _id_);
                    Log.i("DA", _vid_);
                    if (_id_.equals(_vid_))
                    {
                        // Loads from the file path that onBindViewHolder stored in _img for this
                        // row.
                        _itemImg_.setImageURI(Uri.parse(_img.toString()));
                        Log.i("DA", "RECEIVER__OK");
                    }
                }
                if (_id_err != null)
                    if (_id_err.equals(_vid_))
                        Log.i("DA", "RECEIVER__ERROR");

            }
        };
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder _holder_)
    {
        // Each shown holder registers its own local receiver for thumbnail-saved and
        // thumbnail-error broadcasts, until it is detached.
        IntentFilter _f_ = new IntentFilter();
        _f_.addAction(AppContract._ADAPTER_IMG_SVE_);
        _f_.addAction(AppContract._VID_ERR_D_);
        LocalBroadcastManager.getInstance(_context_).registerReceiver(((ItemViewHolder) _holder_)._pic_download_complete, _f_);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder _holder_)
    {
        // Unregisters the same receiver object that onViewAttachedToWindow registered, so each
        // attach and detach pair stays balanced.
        LocalBroadcastManager.getInstance(_context_).unregisterReceiver(((ItemViewHolder) _holder_)._pic_download_complete);
    }

    public void setOnItemClickListener(final OnItemClickListener listener)
    {
        this._clickListener_ = listener;
    }
    @Override
    public int getItemCount()
    {
        return _fileInfos_.size();
    }


    /**
     * Callbacks the owner implements. actionButton receives the tapped row's FileInfo, and
     * imgDownloadRequest receives the three-element array built in onBindViewHolder.
     */
    public interface DownloadAdapterTask
    {
        void actionButton(FileInfo _fi_);
        void close(String _path_, boolean _status_);
        void imgDownloadRequest(String _url_[]);
    }
}
