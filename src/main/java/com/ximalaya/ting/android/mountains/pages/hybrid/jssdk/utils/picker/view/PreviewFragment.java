/*
 * Shows one picked media item at full size. newInstance stores the Media in the arguments bundle,
 * and onViewCreated reads it back after it finds the two image views. It then hands the Media to
 * setPlayView, which picks how to fill the photo view. Videos get a cached or newly generated
 * thumbnail and a visible play button that opens an external player. Every other media type is
 * loaded by Glide from a remote URL or a local file path.
 */
package com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.utils.picker.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.ximalaya.qunfeng.R;
import com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.utils.picker.adapter.VideoThumbLoader;
import com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.utils.picker.data.ThumbUtils;
import com.ximalaya.ting.android.mountains.pages.hybrid.jssdk.utils.picker.models.Media;

import java.io.File;

public class PreviewFragment extends Fragment {

    ImageView play_view;
    private ImageView mPhotoView;

    /**
     * The media travels in the arguments bundle under the key "media", which lets the framework
     * restore it when it recreates the fragment. onViewCreated reads it back with the same key.
     */
    public static PreviewFragment newInstance(Media media, String thumbPath) {
        PreviewFragment fragment = new PreviewFragment();
        Bundle args = new Bundle();
        args.putParcelable("media", media);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // A retained instance keeps this fragment object across configuration changes such as
        // rotation. The view is still rebuilt, so onViewCreated runs again and reloads the image.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lite_preview_fragment_item, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This assumes newInstance created the fragment; without arguments, getArguments() returns
        // null and this line throws.
        final Media media = getArguments().getParcelable("media");
        play_view = view.findViewById(R.id.play_view);
        mPhotoView = view.findViewById(R.id.photoview);
        setPlayView(media);
    }

    /**
     * For any type other than 3, the play button's visibility is never touched, so it keeps
     * whatever the layout declares.
     */
    void setPlayView(Media media) {
        // 3: video
        if (media.mediaType == 3) {
            String path = ThumbUtils.getVideoThumbPath(getContext(), media.id);
            // A cached thumbnail is used only when its path is known, the file still exists and
            // the fragment is attached. If any check fails, a thumbnail is generated from the
            // video's own path instead.
            if (path != null && new File(path).exists() && getActivity() != null) {
                Glide.with(getActivity()).load("file://" + path).into(mPhotoView);
            } else {
                // 生成缩略图
                VideoThumbLoader loader = new VideoThumbLoader();
                loader.showThumb(media.path, mPhotoView);
            }

            play_view.setVisibility(View.VISIBLE);
            play_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The media store id becomes a content URI with a generic video type so any
                        // installed player can take it. If no player or a bad path makes this
                        // throw, the exception is only logged.
                        Uri uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, String.valueOf(media.id));
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(uri, "video/*");
                        // The read grant lets the receiving player open the content URI even
                        // without its own storage permission.
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        PreviewFragment.this.startActivity(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // When the fragment is detached, no image is loaded at all, because Glide.with needs a
            // live activity here.
            if (getActivity() != null) {
                if (!TextUtils.isEmpty(media.path) && (media.path.startsWith("http") || media.path.startsWith("https"))) {
                    Glide.with(getActivity()).load(media.path).into(mPhotoView);
                } else {
                    Glide.with(getActivity()).load("file://" + media.path).into(mPhotoView);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
