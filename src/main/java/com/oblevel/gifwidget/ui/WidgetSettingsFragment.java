/*
 * Lets the user pick a quality for the GIF file passed in the arguments, shows an animated preview
 * decoded at that quality, and hands the chosen quality to the host activity when the create
 * button is pressed. Each quality change goes through updatePreview, which shows the loading image
 * and starts a GifDecoderTask whose onPostExecute, on the UI thread, swaps in the animation or the
 * error image. The host activity must implement WidgetSettingsFragmentListener, since onAttach
 * casts to it. onDestroy cancels the task held in gifDecoderTask if it has not finished.
 */
package com.oblevel.gifwidget.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.oblevel.gifwidget.R;
import com.oblevel.gifwidget.anim.DecodeException;
import com.oblevel.gifwidget.gif.DecodedAnimation;
import com.oblevel.gifwidget.gif.GifUtils;
import com.oblevel.gifwidget.prefs.WidgetConfiguration;
import com.oblevel.gifwidget.prefs.WidgetQuality;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

public class WidgetSettingsFragment extends Fragment {

    private File selectedFile;
    private Button createButton;
    private WidgetSettingsFragmentListener listener;
    private ImageView previewImageView;
    private WidgetQuality selectedQuality;
    private Map<WidgetQuality, RadioButton> qualityButtons;
    private GifDecoderTask gifDecoderTask;

    /**
     * Storing the file in the arguments lets it be read back in onCreate, also when the system
     * recreates the fragment.
     */
    public static WidgetSettingsFragment newInstance(File file) {
        Bundle args = new Bundle();
        args.putSerializable("file", file);
        WidgetSettingsFragment fragment = new WidgetSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedFile = (File) getArguments().getSerializable("file");
        // Matches the LOW radio button that onCreateView checks, so the first preview and the
        // visible choice agree.
        selectedQuality = WidgetQuality.LOW;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(gifDecoderTask != null)
        {
            Log.d("gifwidget", "cancelling decoding task");
            // A cancelled AsyncTask does not call onPostExecute, so the preview is not touched
            // after the fragment is destroyed.
            gifDecoderTask.cancel(true);
            gifDecoderTask = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_widget_settings, container, false);

        createButton = rootView.findViewById(R.id.create_widget_button);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createClicked();
            }
        });

        previewImageView = rootView.findViewById(R.id.preview_image_view);
        previewImageView.setImageResource(R.drawable.gifwidget_loading_512);

        // EnumMap iterates in the enum's declaration order, giving a fixed order for wiring and
        // updating the four buttons.
        qualityButtons = new EnumMap<>(WidgetQuality.class);
        qualityButtons.put(WidgetQuality.LOW, rootView.findViewById(R.id.quality_radio_lo));
        qualityButtons.put(WidgetQuality.MEDIUM, rootView.findViewById(R.id.quality_radio_me));
        qualityButtons.put(WidgetQuality.HIGH, rootView.findViewById(R.id.quality_radio_hi));
        qualityButtons.put(WidgetQuality.SOURCE, rootView.findViewById(R.id.quality_radio_src));
        for(final Map.Entry<WidgetQuality, RadioButton> quality : qualityButtons.entrySet())
        {
            final WidgetQuality selected = quality.getKey();
            quality.getValue().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click that leaves the button unchecked does not change the quality or
                    // restart decoding.
                    if(((RadioButton)v).isChecked()) {
                        selectQuality(selected);
                    }
                }
            });
        }
        // setChecked does not fire the click listeners, so the first preview is started explicitly
        // on the next line.
        qualityButtons.get(WidgetQuality.LOW).setChecked(true);

        updatePreview();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the activity does not implement
        // WidgetSettingsFragmentListener.
        listener = (WidgetSettingsFragmentListener) context;
    }

    private void createClicked() {
        listener.onAcceptSettings(selectedQuality);
    }

    private void selectQuality(WidgetQuality newQuality) {
        for(Map.Entry<WidgetQuality, RadioButton> button : qualityButtons.entrySet())
        {
            // Checks only the newly chosen button and unchecks the other three, so exactly one
            // quality shows as selected.
            button.getValue().setChecked(newQuality == button.getKey());
        }
        selectedQuality = newQuality;
        updatePreview();
    }

    private void updatePreview() {
        previewImageView.setImageResource(R.drawable.gifwidget_loading_512);
        // Each call replaces the field with a new task, so onDestroy can only cancel the most
        // recently started one.
        gifDecoderTask = new GifDecoderTask(getActivity());
        gifDecoderTask.execute(new WidgetConfiguration(selectedFile, selectedQuality));
    }

    private void updatePreview(DecodedAnimation animation) {
        AnimationDrawable animDrawable = GifUtils.createAnimationDrawable(getActivity(), animation);
        previewImageView.setImageDrawable(animDrawable);
        animDrawable.start();
    }

    private class GifDecoderTask extends AsyncTask<WidgetConfiguration, Integer, DecodedAnimation> {
        private final Context context;

        private GifDecoderTask(Context context) {
            this.context = context;
        }

        @Override
        protected DecodedAnimation doInBackground(WidgetConfiguration... params) {
            DecodedAnimation animation = null;
            try {
                // Only the first configuration is decoded; execute is always given exactly one.
                animation = GifUtils.decodeAnimation(params[0], context);
            } catch (DecodeException e) {
                // a null result shows the error image
            }
            return animation;
        }

        @Override
        protected void onPostExecute(DecodedAnimation animation) {
            // Cleared on completion so that onDestroy only cancels a task that is still running.
            // A newer task, started by another pick, stays to be cancelled.
            if (gifDecoderTask == this) {
                gifDecoderTask = null;
            }
            if(animation != null)
            {
                // Builds an AnimationDrawable from the decoded frames and starts it, since it does
                // not animate until start is called.
                updatePreview(animation);
            } else {
                previewImageView.setImageResource(R.drawable.gifwidget_error_512);
            }
        }
    }

    interface WidgetSettingsFragmentListener {
        void onAcceptSettings(WidgetQuality widgetQuality);
    }
}
