/*
 * Plays one media item inside a pager page. On view creation it builds a VideoView, wires the
 * controls and asks AppData for a playable URL under a fresh request id. A local broadcast
 * receiver takes only the reply carrying the latest id and stores the URL in mediaItem. It starts
 * playback at once if the fragment is resumed; otherwise onResume starts it later. onPause saves
 * the position of a playing video and onResume seeks back to it, while a 200 ms handler loop keeps
 * the progress bar and time label in step; the zoom button flips orientation through a flag shared
 * by every instance.
 */
package com.obvetro;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talmetec.CommentsActivity;
import com.app.AppData;
import com.like.analyzer.R;
import com.squareup.picasso.Picasso;
import com.utils.FavoriteManager;
import com.utils.PremiumManager;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoFragment extends Fragment implements View.OnClickListener {

    private VideoView videoView;
    private TextView durationText;
    private TextView currentPositionText;
    private LinearLayout bottomMenu;
    private SeekBar progressSeekBar;
    private ImageButton playButton;
    private ImageButton zoomButton;
    private ImageButton favoriteButton;
    private RelativeLayout topMenu;
    private SeekBar volumeSeekBar;
    private ViewGroup rootView;
    private ImageView thumbView;

    /**
     * True means the video is paused and the next play tap starts it; the play icon is kept in
     * step with this flag everywhere it changes.
     */
    private boolean isPaused = false;
    /**
     * Runs the 200 ms progress ticker posted in onResume; all its callbacks are removed in onPause
     * and before finishing on back.
     */
    private final Handler handler = new Handler();
    private AudioManager audioManager;
    /**
     * Static, so the orientation choice is shared by every VideoFragment and outlives page swipes;
     * onResume reads it to pick the zoom icon.
     */
    private static boolean isPortrait = true;
    /**
     * Position in ms saved by onPause when the video was playing; -1 means there is nothing to
     * seek back to, so onResume replays from the stored URL instead.
     */
    private int savedPosition = -1;
    /**
     * Built from the arguments; the receiver adds "video_url" to it once the URL request is
     * answered, which is what onResume later checks for.
     */
    private JSONObject mediaItem;
    private String title;
    private int pageNumber;
    /**
     * isResumed is set true in onResume and false in onPause, and decides whether an arriving URL
     * starts playback or only clears the spinner.
     */
    private boolean isResumed, isFavorite;
    private BroadcastReceiver receiver;
    /**
     * Id of the latest URL request; replies with any other id are ignored, so each reload makes
     * earlier replies stale.
     */
    private String requestId = UUID.randomUUID().toString();

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                // Removes the progress ticker first so it stops reposting once the activity
                // finishes.
                handler.removeCallbacksAndMessages(null);
                getActivity().finish();
                break;
            case R.id.btn_reload:
                // Reload issues a new request id, so a late reply to the failed request is
                // discarded.
                loadVideo(mediaItem);
                break;
            case R.id.btn_zoom:
                bottomMenu.setVisibility(View.VISIBLE);
                topMenu.setVisibility(View.VISIBLE);
                // Toggles the shared static flag; starting from portrait (true), the first tap
                // sets it false and requests landscape, the next tap returns to portrait.
                isPortrait = !isPortrait;
                if (isPortrait) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    zoomButton.setImageResource(R.drawable.baseline_fullscreen_black_48);
                    // The ad container is shown again in portrait only for non-premium users,
                    // while landscape hides it in every case.
                    if (!PremiumManager.getInstance().isPremium()) {
                        getActivity().findViewById(R.id.ad_container).setVisibility(View.VISIBLE);
                    }
                } else {

                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    zoomButton.setImageResource(R.drawable.baseline_fullscreen_exit_black_48);
                    getActivity().findViewById(R.id.ad_container).setVisibility(View.GONE);
                }
                break;
            case R.id.comment_btn:
                try {
                    Intent intent = new Intent(getContext(), CommentsActivity.class);
                    // If the item has no "video_id", getString throws, nothing is started and the
                    // trace is printed.
                    intent.putExtra("post_id", mediaItem.getString("video_id"));
                    intent.putExtra("type", "comments-on-video");
                    intent.putExtra("title", "Comment");
                    getContext().startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.favorite_btn:
                // The flag is flipped before updateFavoriteButton so the icon shows the new state,
                // then the same state is handed to FavoriteManager.
                isFavorite = !isFavorite;
                updateFavoriteButton();
                FavoriteManager.getInstance().setFavorite(mediaItem, isFavorite);
                FavoriteManager.getInstance().saveDelayed();
                Toast.makeText(getContext(), isFavorite ? "Added to favorites" : "Deleted from favorites", Toast.LENGTH_SHORT).show();
                break;
            case R.id.play_btn:
                // Tapping while paused resumes and shows the pause icon; tapping while playing
                // pauses and shows the play icon.
                if (isPaused) {
                    isPaused = false;
                    videoView.start();
                    playButton.setImageResource(R.drawable.baseline_pause_black_48);
                } else {
                    isPaused = true;
                    videoView.pause();
                    playButton.setImageResource(R.drawable.baseline_play_arrow_black_48);
                }
                break;
        }
    }

    /**
     * Re-reads the music stream volume so the volume bar reflects changes made outside the app;
     * the prepared listener then reveals the controls.
     */
    private void playVideo(String videoUrl) {

        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        videoView.setVideoPath(videoUrl);
        videoView.start();
        isPaused = false;
        videoView.requestFocus();
        playButton.setImageResource(R.drawable.baseline_pause_black_48);
    }

    /**
     * Shows the spinner and sends a request under a fresh id; the answer comes back through the
     * receiver registered in setListeners.
     */
    private void loadVideo(JSONObject media) {
        showState("loading");
        requestId = UUID.randomUUID().toString();
        AppData.getInstance().requestVideoUrl(requestId, media);
    }

    /**
     * Minutes are always padded to two digits and hours appear only when nonzero; for example
     * 3725000 ms gives 3725 s, hours 1, minutes 2, seconds 5, so "1:02:05", while 65000 ms gives
     * "01:05".
     */
    private String formatTime(int timeInMs) {
        int totalSecond = timeInMs / 1000;

        int seconds = totalSecond % 60;
        int minutes = (totalSecond / 60) % 60;
        int hours = totalSecond / 3600;
        String time = "";

        if (hours > 0) {
            time = hours + ":";
        }

        if (minutes < 10) {
            time += "0";
        }

        time += minutes + ":";

        if (seconds < 10) {
            time += "0";
        }
        time += seconds;

        return time;
    }

    /**
     * Fields are set directly for immediate use and also saved in the arguments, because onCreate
     * rebuilds mediaItem, title and pageNumber from the arguments when the framework recreates the
     * fragment.
     */
    public static VideoFragment newInstance(int pageNumber, String title, JSONObject media, boolean disableFavorite) {
        VideoFragment f = new VideoFragment();

        f.mediaItem = media;
        f.title = title;
        f.pageNumber = pageNumber;

        Bundle args = new Bundle();
        args.putInt("mPageNumber", pageNumber);
        args.putString("mMediaItem", media.toString());
        args.putString("mTitle", title);
        args.putBoolean("mDisableFavorite", disableFavorite);
        f.setArguments(args);
        return f;
    }

    /**
     * Each known state sets the spinner and reload button visibility; any other string leaves both
     * unchanged.
     */
    private void showState(String state) {
        switch (state) {
            case "loading":
                rootView.findViewById(R.id.loading_spiner).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.btn_reload).setVisibility(View.GONE);
                break;
            case "error":
                rootView.findViewById(R.id.loading_spiner).setVisibility(View.GONE);
                rootView.findViewById(R.id.btn_reload).setVisibility(View.VISIBLE);
                break;
            case "complete":
                rootView.findViewById(R.id.loading_spiner).setVisibility(View.GONE);
                rootView.findViewById(R.id.btn_reload).setVisibility(View.GONE);
                break;
        }
    }

    private void updateFavoriteButton() {
        Bundle args = getArguments();
        // With favorites disabled the favorite and comment buttons are both hidden; otherwise the
        // icon reflects isFavorite and the button tag holds the same Boolean.
        if (args.getBoolean("mDisableFavorite", false)) {
            favoriteButton.setVisibility(View.GONE);
            rootView.findViewById(R.id.comment_btn).setVisibility(View.GONE);
        } else {
            favoriteButton.setVisibility(View.VISIBLE);
            favoriteButton.setImageResource(isFavorite ? R.drawable.baseline_favorite_black_36 : R.drawable.baseline_favorite_border_black_36);
            favoriteButton.setTag(isFavorite);
        }
    }

    private void setListeners() {
        rootView.findViewById(R.id.btn_back).setOnClickListener(this);
        rootView.findViewById(R.id.btn_reload).setOnClickListener(this);
        rootView.findViewById(R.id.comment_btn).setOnClickListener(this);
        playButton.setOnClickListener(this);
        zoomButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                showState("error");
                return false;
            }
        });

        // Duration is only known once prepared, so the seek bar maximum and duration label are set
        // here in milliseconds, matching the positions the ticker later writes.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                showState("complete");
                thumbView.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                progressSeekBar.setVisibility(View.VISIBLE);
                bottomMenu.setVisibility(View.VISIBLE);
                zoomButton.setVisibility(View.VISIBLE);
                progressSeekBar.setMax(videoView.getDuration());
                durationText.setText(formatTime(videoView.getDuration()));
                mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                        // Buffered share of the duration for the secondary bar; for a 60000 ms
                        // video at 25 percent this is 60000 * 25 / 100 = 15000.
                        int currentProgress = videoView.getDuration() * percent / 100;
                        progressSeekBar.setSecondaryProgress(currentProgress);
                    }
                });
            }
        });

        // At the end the state returns to paused, so the next play tap starts the video again.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mediaPlayer) {
                isPaused = true;
                playButton.setImageResource(R.drawable.baseline_play_arrow_black_48);
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Toast.makeText(getContext(), "Can't play video!", Toast.LENGTH_SHORT).show();
                showState("error");
                return false;
            }
        });

        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Shows or hides both menus together based on the top menu; returning false leaves
                // the touch unconsumed.
                if (topMenu.getVisibility() == View.VISIBLE) {
                    bottomMenu.setVisibility(View.INVISIBLE);
                    topMenu.setVisibility(View.INVISIBLE);
                } else {
                    bottomMenu.setVisibility(View.VISIBLE);
                    topMenu.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });

        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, so the ticker's own setProgress calls, which arrive with
                // fromUser false, do not move playback.
                if (fromUser) {
                    videoView.seekTo(progress);
                    videoView.pause();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                videoView.pause();
                isPaused = true;
                playButton.setImageResource(R.drawable.baseline_play_arrow_black_48);
            }

            // Releasing the thumb always resumes playback, even if the video was paused before the
            // drag.
            public void onStopTrackingTouch(SeekBar seekBar) {
                isPaused = false;
                videoView.start();
                playButton.setImageResource(R.drawable.baseline_pause_black_48);
            }
        });

        // The video URL arrives asynchronously; only the answer to the latest request is used
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("from_webview_to_activity")) {

                    String replyId = intent.getStringExtra("request_id");
                    String method = intent.getStringExtra("method");

                    // The stored id is the receiver of equals, so a missing request_id simply
                    // fails the match; the method must also be "get_video_url".
                    if (VideoFragment.this.requestId.equals(replyId) && method.equals("get_video_url")) {
                        try {
                            JSONObject reply = new JSONObject(intent.getStringExtra("load_data"));
                            if (reply.has("video_url")) {
                                // The URL is kept in mediaItem so that, when the fragment is not
                                // resumed now, onResume can start it later.
                                mediaItem.put("video_url", reply.getString("video_url"));
                                if (isResumed) {
                                    playVideo(mediaItem.getString("video_url"));
                                } else {
                                    showState("complete");
                                }
                            } else {
                                showState("error");
                            }
                        } catch (Exception e) {
                            showState("error");
                        }
                    }
                }
            }
        };
        // Registered on each view creation and unregistered in onDestroyView, tying the receiver
        // to the view's lifetime.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("from_webview_to_activity"));
    }

    /**
     * Must run before setupVolume and setListeners, which use the fields assigned here.
     */
    private void findViews() {
        playButton = rootView.findViewById(R.id.play_btn);
        bottomMenu = rootView.findViewById(R.id.container_bottom_menu);
        topMenu = rootView.findViewById(R.id.container_top_menu);
        zoomButton = rootView.findViewById(R.id.btn_zoom);
        favoriteButton = rootView.findViewById(R.id.favorite_btn);
        volumeSeekBar = rootView.findViewById(R.id.seek_bar_volume);
        progressSeekBar = rootView.findViewById(R.id.seek_bar_video);
        durationText = rootView.findViewById(R.id.duration_text);
        FrameLayout container = rootView.findViewById(R.id.rl_video_container);
        currentPositionText = rootView.findViewById(R.id.current_position_text);
        thumbView = rootView.findViewById(R.id.thumbvideo_icon);
        TextView titleText = rootView.findViewById(R.id.text_title);

        titleText.setText(title);

        // The thumbnail covers the player while loading; the prepared listener hides it.
        if (mediaItem.has("thumb")) {
            thumbView.setVisibility(View.VISIBLE);
            try {
                Picasso.get().load(mediaItem.getString("thumb")).into(thumbView);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            thumbView.setVisibility(View.GONE);
        }

        currentPositionText.setText(formatTime(0));
        // The VideoView is created in code and added at child index 1, so it sits above the
        // container's first child and beneath any later ones; this needs the container to already
        // hold at least one child.
        videoView = new VideoView(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        videoView.setLayoutParams(params);
        container.addView(videoView, 1);

        // The play button and progress bar stay hidden until the prepared listener shows them.
        playButton.setVisibility(View.GONE);
        progressSeekBar.setVisibility(View.GONE);

    }

    /**
     * The volume bar spans 0 to the music stream's maximum; the volume is applied only when the
     * thumb is released, with flags 0 so no system volume panel appears.
     */
    private void setupVolume() {
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        audioManager.setStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                seekBar.getProgress(), 0);

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Rebuilds state from the arguments saved by newInstance; on a parse failure the trace
            // is printed and mediaItem keeps whatever value it already had.
            mediaItem = new JSONObject(getArguments().getString("mMediaItem", ""));
            pageNumber = getArguments().getInt("mPageNumber", 0);
            title = getArguments().getString("mTitle", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.video_page, container, false);
        // Tags the page view with its position in the pager.
        rootView.setTag(pageNumber);

        // Favorite state is read fresh for each view, and savedPosition is reset so the new
        // VideoView does not seek to a position taken from an old one.
        isFavorite = FavoriteManager.getInstance().isFavorite(mediaItem);
        savedPosition = -1;

        // The order matters, because the listeners and favorite button need the views, and
        // loadVideo needs the receiver to be registered before a reply can arrive.
        findViews();
        setupVolume();
        setListeners();
        updateFavoriteButton();
        loadVideo(mediaItem);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // A playing video keeps its position and is only paused; otherwise playback is stopped
        // with any exception swallowed and the saved position is cleared.
        isResumed = false;
        if (videoView.isPlaying()) {
            savedPosition = videoView.getCurrentPosition();
            videoView.pause();
        } else {
            savedPosition = -1;
            try {
                videoView.stopPlayback();
            } catch (Exception ignored) {
            }
        }
        // Stops the progress ticker, which onResume posts again.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        // isResumed is set first so a URL reply arriving after this point starts playback
        // directly.
        isResumed = true;
        super.onResume();
        // Resumes from the saved position if there is one, otherwise plays the stored URL if the
        // reply has already arrived; if neither holds, the receiver starts playback later.
        if (savedPosition != -1) {
            videoView.seekTo(savedPosition);
            videoView.start();
        } else if (mediaItem.has("video_url")) {
            try {
                playVideo(mediaItem.getString("video_url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The runnable reposts itself every 200 ms and updates progress and time only while
        // playing, until onPause removes it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView.isPlaying()) {
                    progressSeekBar.setProgress(videoView.getCurrentPosition());
                    currentPositionText.setText(formatTime(videoView.getCurrentPosition()));
                }
                handler.postDelayed(this, 200);
            }
        });

        // The icon is read from the static flag because another page may have changed the
        // orientation while this one was away.
        if (isPortrait) {
            zoomButton.setImageResource(R.drawable.baseline_fullscreen_black_48);
        } else {
            zoomButton.setImageResource(R.drawable.baseline_fullscreen_exit_black_48);
        }
    }
}
