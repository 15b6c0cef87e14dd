/*
 * Plays one video, named by the "video_id" argument, in an embedded YouTube player, alongside its
 * thumbnail and a collapsible description. Two flags decide whether it may play: the shared
 * "video_visible" cookie, which the hosting video list sets on resume and pause, and is_visible,
 * which setMenuVisibility sets. The player can be used only after its onReady callback fills
 * initializedYouTubePlayer and tracker, so every later play, pause or state check tests that field
 * first. A view is reported once, about three seconds into playback, and an ended video restarts
 * from the beginning.
 */
package id.valbetec.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerTracker;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import id.valbetec.android.R;
import id.valbetec.android.utils.GlobalTask;

public class VideoContentFragment extends BaseFragment {
    private ViewGroup view;
    private String videoId;
    private String description;
    private String thumbnail_url;
    /**
     * Set after the first view report, so each fragment instance reports its video at most once.
     */
    private boolean viewed = false;
    private YouTubePlayerView youTubePlayerView;
    /**
     * Null until onReady runs. tracker is created in the same callback, so a non-null player means
     * tracker is set too.
     */
    private YouTubePlayer initializedYouTubePlayer;
    private GlobalTask gt;
    private ImageView play_btn;
    /**
     * Starts true and follows the last setMenuVisibility call, so onReady, which may arrive later,
     * can still pause a hidden page.
     */
    private boolean is_visible = true;
    private YouTubePlayerTracker tracker;


    @Override
    public void onResume() {
        super.onResume();
        // Resumes only a video that is paused, and only if the list has not marked videos
        // "invisible"; a video that never started or has ended is left alone.
        if (initializedYouTubePlayer != null && !gt.getCookie("video_visible").equals("invisible")) {
            if (tracker.getState() == PlayerConstants.PlayerState.PAUSED) {
                initializedYouTubePlayer.play();
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gt = new GlobalTask(getActivity(), mFragmentNavigation, getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is built once and kept, so the arguments are read and the player initialised
        // only on this first pass.
        if (view == null) {
            view = (ViewGroup) inflater.inflate(R.layout.video_content, container, false);
            videoId = getArguments().getString("video_id");
            description = getArguments().getString("description");
            thumbnail_url = getArguments().getString("thumbnail");
            youTubePlayerView = view.findViewById(R.id.videoview);
            FrameLayout firstLoader = view.findViewById(R.id.firstloader);
            // Registering the player view as a lifecycle observer lets it follow this fragment's
            // lifecycle.
            getLifecycle().addObserver(youTubePlayerView);
            IFramePlayerOptions iFramePlayerOptions = new IFramePlayerOptions.Builder().
                    controls(0).rel(0).build();

            YouTubePlayerListener listener = new YouTubePlayerListener() {
                @Override
                public void onReady(YouTubePlayer youTubePlayer) {
                    youTubePlayer.loadVideo(videoId, 0);
                    initializedYouTubePlayer = youTubePlayer;
                    tracker = new YouTubePlayerTracker();
                    youTubePlayer.addListener(tracker);
                    // Any cookie value other than "visible", including an unset one, keeps the
                    // newly loaded video paused.
                    if (!gt.getCookie("video_visible").equals("visible")) {
                        youTubePlayer.pause();
                    }
                    if (!is_visible) {
                        youTubePlayer.pause();
                    }
                }

                @Override
                public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {
                    // An ended video is loaded again from second 0, so it loops, and the loader
                    // shows until it plays again.
                    if (state == PlayerConstants.PlayerState.ENDED) {
                        firstLoader.setVisibility(View.VISIBLE);
                        youTubePlayer.loadVideo(videoId, 0);
                        initializedYouTubePlayer = youTubePlayer;
                    }
                    // These states drive the overlays: playing hides both, buffering shows the
                    // loader, and paused shows the play icon.
                    if (state == PlayerConstants.PlayerState.PLAYING) {
                        firstLoader.setVisibility(View.GONE);
                        play_btn.setVisibility(View.GONE);
                    }
                    if (state == PlayerConstants.PlayerState.BUFFERING) {
                        firstLoader.setVisibility(View.VISIBLE);
                        play_btn.setVisibility(View.GONE);
                    }
                    if (state == PlayerConstants.PlayerState.PAUSED) {
                        play_btn.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onCurrentSecond(YouTubePlayer youTubePlayer, float second) {
                    // Rounding up makes this fire while the playhead is in (2, 3]; for example 2.4
                    // s rounds to 3. The viewed flag stops later callbacks in that range from
                    // reporting again.
                    if ((int) Math.ceil(second) == 3 && !viewed) {
                        gt.post_request("video_views=" + videoId);
                        viewed = true;
                    }
                }

                @Override
                public void onApiChange(YouTubePlayer youTubePlayer) {
                }

                @Override
                public void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError error) {
                }

                @Override
                public void onPlaybackQualityChange(YouTubePlayer youTubePlayer, PlayerConstants.PlaybackQuality quality) {
                }

                @Override
                public void onPlaybackRateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlaybackRate rate) {
                }

                @Override
                public void onVideoDuration(YouTubePlayer youTubePlayer, float duration) {
                }

                @Override
                public void onVideoId(YouTubePlayer youTubePlayer, String id) {
                }

                @Override
                public void onVideoLoadedFraction(YouTubePlayer youTubePlayer, float loadedFraction) {
                }

            };


            // Any exception from initialisation is swallowed. The player then never becomes ready,
            // and the tap handler below does nothing.
            try {
                youTubePlayerView.initialize(listener, iFramePlayerOptions);
            } catch (Exception e) {

            }

            FrameLayout centerBtn = view.findViewById(R.id.centerBtn);
            play_btn = view.findViewById(R.id.play_btn);
            centerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (initializedYouTubePlayer != null) {
                        // Only the PLAYING state leads to a pause. Any other tracked state, such
                        // as paused, buffering or ended, calls play.
                        if (tracker.getState() == PlayerConstants.PlayerState.PLAYING) {
                            initializedYouTubePlayer.pause();
                            play_btn.setVisibility(View.VISIBLE);
                        } else {
                            play_btn.setVisibility(View.GONE);
                            initializedYouTubePlayer.play();


                        }
                    }

                }
            });

            ImageView thumbnail = view.findViewById(R.id.thumbnail);
            Glide.with(getContext()).load(thumbnail_url).
                    placeholder(R.drawable.load_image_black).into(thumbnail);



            final LinearLayout descriptionHolder = view.findViewById(R.id.descriptionHolder);
            TextView descriptiontv = view.findViewById(R.id.description);
            descriptiontv.setText(description);
            descriptionHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles between one line and no limit. The first tap expands the text unless
                    // the layout already set no limit.
                    if (descriptiontv.getMaxLines() == Integer.MAX_VALUE) {
                        descriptiontv.setMaxLines(1);
                    } else {
                        descriptiontv.setMaxLines(Integer.MAX_VALUE);
                    }

                }
            });
        }
        return view;
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // Stored even before the player is ready, so onReady can read it. When visible becomes
        // true, nothing is resumed here.
        is_visible = visible;
        if (!visible) {
            if (initializedYouTubePlayer != null) {
                initializedYouTubePlayer.pause();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released with the fragment, since its view is kept and shown again when
        // the view is recreated.
        if (youTubePlayerView != null) {
            youTubePlayerView.release();
        }
    }

}
