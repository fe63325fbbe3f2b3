/*
 * Lets the user preview the video named by the "path" extra, pick GIF quality, resolution, frame
 * rate, a text sticker and a crop frame, then turns the video into a GIF with ffmpeg and opens the
 * share screen. Each setting panel is rebuilt by showPopwindow into contentView and mPopupWindow,
 * and its edits stay in an mModify* field until its OK button copies them to the mCurrent* field.
 * The Next button starts a chain on worker threads: watermark, then crop, then GIF, where each
 * stage is skipped when it has nothing to do. Each stage writes its output path into
 * mCurrentVideoPath and posts a message to CustomHandler, which starts the next stage on the main
 * thread. Quality, resolution, frame rate and canvas choices are saved through Tools so that the
 * next visit starts from them.
 */
package com.android.subaili.gifmaketool.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import codepig.ffmpegcldemo.FFmpegKit;

import com.android.subaili.gifmaketool.R;
import com.android.subaili.gifmaketool.adapter.CanvasChooseAdapter;
import com.android.subaili.gifmaketool.adapter.ColorChooseAdapter;
import com.android.subaili.gifmaketool.adapter.FontChooseAdapter;
import com.android.subaili.gifmaketool.adapter.FpsChooseAdapter;
import com.android.subaili.gifmaketool.utils.Tools;
import com.android.subaili.gifmaketool.utils.UtilData;
import com.android.subaili.gifmaketool.view.TextStickerView;
import com.android.subaili.gifmaketool.view.VideoCropView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Objects;

public class VideoEditActivity extends AppCompatActivity {
  /**
   * Output GIF size as decimal strings, set by setCurrentSize and passed both to ffmpeg scale
   * filters and to the share screen.
   */
  private String mCurrentWidth;
  private String mCurrentHeight;
  /**
   * Speed in hundredths, shown divided by 100; the starting 10 displays as 0.1.
   */
  private int mCurrentSpeed;
  /**
   * Index of the crop aspect preset, from 0 (the whole view) to 5 (16:9) in setCanvasView.
   */
  private int mCurrentCanvasPos;
  /**
   * Pending value from the open panel; ic_ok copies it into mCurrentSpeed and ic_close resets it.
   */
  private int mModifySpeed;
  /**
   * 0 selects the two-pass palette GIF in doVideoToGif; any other value selects the single ffmpeg
   * pass.
   */
  private int mCurrentQuality;
  private int mModifyQuality;
  /**
   * Output size in tenths of the video size, so 5 means 50%; a seek bar move stores progress + 1.
   */
  private int mCurrentResolutionPos;
  private int mModifyResolutionPos;

  /**
   * Index into UtilData.mListFps; mCurrentFps holds the matching string that is passed to ffmpeg
   * as -r.
   */
  private int mCurrentFpsPos;
  private int mModifyFpsPos;
  private String mCurrentFps;
  /**
   * Input of the next ffmpeg stage; it starts as the intent path and is replaced by the watermark
   * or crop output.
   */
  private String mCurrentVideoPath;
  /**
   * Palette PNG written by the first high-quality pass and read as the second input of the GIF
   * pass.
   */
  private String mGlobalPalettePicPath;
  private String mCurrentGifPath;

  /**
   * Root of the panel inflated last; showPopwindow anchors the popup to it.
   */
  private View contentView;
  private VideoView mVideoView;
  private TextView mCurrSpeed;

  /**
   * Frame size as metadata strings, already swapped for 90 or 270 degree rotation, so width is the
   * displayed width.
   */
  private String mVideoWidth;
  private String mVideoHeight;
  /**
   * Bitrate in whole mebibits per second with an "M" suffix, passed to ffmpeg as -b.
   */
  private String mVideoBitrate;

  private ImageView mCropImage;
  private EditText mTextSticker;
  private VideoCropView mImageCropView;
  private TextView mComplete;
  /**
   * Crop rectangle in VideoView pixels, set by the crop view's location listener; a zero width or
   * height means no crop.
   */
  private int mCropWidth;
  private int mCropHeight;
  private int mStartCropX;
  private int mStartCropY;
  private TextStickerView mTextStickerView;
  private RecyclerView mColorRecycler;
  private RecyclerView mFontRecycler;
  private PopupWindow mPopupWindow;
  private InputMethodManager mInputMethodManager;
  private ProgressDialog mProgressDialog;

  /**
   * Color and font chosen in the text panel; they reach the sticker only when the complete button
   * is pressed.
   */
  private int mColorPos;
  private int mCurrentColor;
  private int mFontPos;
  private Typeface mCurrentFont;
  private View mRootView;
  private Context mContext;

  /**
   * Runs doVideoToGif off the main thread; the worker posts MSG_VIDEOTOGIF_DONE when ffmpeg ends.
   */
  private void toVideoToGifThread() {
    new VideoToGifThread(this).start();
  }

  /**
   * Scales view pixels to video pixels. Example: with a 1080-pixel video shown 540 pixels wide,
   * the ratio is 2.0, so a crop 200 wide starting at x 50 becomes 400 wide starting at x 100. It
   * reads the VideoView size and the parsed video size, so it needs the view laid out and
   * setVideoSize already run.
   */
  private void toVideoCropThread() {
    float widthRatio = Float.parseFloat(mVideoWidth) / mVideoView.getWidth();
    float heightRatio = Float.parseFloat(mVideoHeight) / mVideoView.getHeight();

    //Calculate the crop size in video pixels
    int width = (int) (mCropWidth * widthRatio);
    int height = (int) (mCropHeight * heightRatio);

    //Calculate the actual position of the truncated area
    int startX = (int) (mStartCropX * widthRatio);
    int startY = (int) (mStartCropY * heightRatio);
    new VideoCropThread(this, startX, startY, width, height).start();
  }

  /**
   * text sticker
   */
  private final static int MSG_SHOW_INPUT = 256;
  /**
   * Message codes handled by CustomHandler, which lets worker callbacks hand each next step back
   * to the main thread.
   */
  private final static int MSG_SHOW_COLOR = 512;
  private final static int MSG_SHOW_FONT = 768;
  private final static int MSG_WATERMARK_DONE = 1280;
  private final static int MSG_CROPVIDEO_DONE = 1024;
  /**
   * Created during field initialisation on the main thread, so the no-argument Handler constructor
   * binds it to the main looper.
   */
  private final CustomHandler mHandler = new CustomHandler(this);

  private final static int MSG_VIDEOTOGIF_DONE = 1536;
  private final static int MSG_VIDEOTOPIC_DONE = 1792;

  /**
   * Panel selectors passed to showPopwindow.
   */
  private final static int ACTION_QUALITY = 0x01;
  private final static int ACTION_SPEED = 0x02;
  private final static int ACTION_FPS = 0x03;
  private final static int ACTION_TEXT = 0x04;
  private final static int ACTION_CROP = 0x05;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_video_edit);
    mContext = this;
    Intent intent = getIntent();
    // The original path is read from the intent again whenever a run ends or fails, so it is never
    // kept in a separate field.
    mCurrentVideoPath = intent.getStringExtra("path");

    // All zero means no crop; both the Next button and MSG_WATERMARK_DONE test width and height
    // for zero.
    mStartCropX = 0;
    mStartCropY = 0;
    mCropWidth = 0;
    mCropHeight = 0;

    mColorPos = 0;
    mCurrentColor = UtilData.mListColor.get(mColorPos);
    mFontPos = 0;
    mCurrentFont = UtilData.mListTypeface.get(mFontPos);

    mTextStickerView = findViewById(R.id.tsv_watermark);
    // A null text is handled in MSG_SHOW_INPUT, which checks for it before placing the cursor.
    mTextStickerView.setText(null);
    mTextStickerView.setOnDoubleClickListener(view -> showPopwindow(ACTION_TEXT));
    // Hiding the sticker makes Next skip the watermark stage, which runs only while the sticker is
    // visible.
    mTextStickerView.setOnDeleteClickListener(view -> mTextStickerView.setVisibility(View.GONE));
    TextView tvQuality = findViewById(R.id.tv_quality);
    tvQuality.setOnClickListener(view -> showPopwindow(ACTION_QUALITY));

    TextView tvFps = findViewById(R.id.tv_fps);
    tvFps.setOnClickListener(view -> showPopwindow(ACTION_FPS));

    TextView tvText = findViewById(R.id.tv_text);
    tvText.setOnClickListener(view -> showPopwindow(ACTION_TEXT));

    TextView tvCrop = findViewById(R.id.tv_crop);
    tvCrop.setOnClickListener(view -> showPopwindow(ACTION_CROP));

    TextView tvBack = findViewById(R.id.tv_back);
    tvBack.setOnClickListener(view -> showAlertDialog());

    TextView tvNext = findViewById(R.id.tv_next);
    tvNext.setOnClickListener(view -> {
      // The spinner cannot be cancelled and is dismissed only by MSG_VIDEOTOGIF_DONE or
      // MSG_VIDEOTOPIC_DONE.
      showProgressDialog(getString(R.string.tip_generate));
      if (mTextStickerView.getVisibility() == View.VISIBLE) {
        // Turned off before the worker draws the sticker view into the PNG, so the snapshot is
        // taken in that state.
        mTextStickerView.setShowHelpBox(false);
        new VideoAddWaterMarkThread(this, mTextStickerView).start();
      } else if (mCropWidth != 0 && mCropHeight != 0) {
        toVideoCropThread();
      } else {
        // With no sticker, the handler's MSG_WATERMARK_DONE case makes the same crop-or-GIF choice
        // as a finished watermark would.
        mHandler.obtainMessage(MSG_WATERMARK_DONE).sendToTarget();
      }
    });
    mCropImage = findViewById(R.id.iv_cropview);

    mVideoView = findViewById(R.id.videoview_play);
    mCurrentSpeed = 10;
    // Saved choices with their defaults; these keys, including the capital R in
    // "current_Resolution", must match the ones saved by the panels.
    mCurrentFpsPos = Tools.getCustomData(mContext, "current_fps", 4);
    mCurrentCanvasPos = Tools.getCustomData(mContext, "current_canvas", 0);

    mCurrentFps = UtilData.mListFps.get(mCurrentFpsPos);
    // The pending copies start equal to the saved ones, so closing a panel unchanged keeps them.
    mModifyFpsPos = mCurrentFpsPos;
    mCurrentQuality = Tools.getCustomData(mContext, "current_quality", 1);
    mModifyQuality = mCurrentQuality;
    mCurrentResolutionPos = Tools.getCustomData(mContext, "current_Resolution", 5);
    mModifyResolutionPos = mCurrentResolutionPos;
  }

  /**
   * Holds the activity weakly so that the running ffmpeg job does not hold a strong reference to
   * it.
   */
  private static class VideoAddWaterMarkThread extends Thread {
    private WeakReference<VideoEditActivity> mWeakReference;
    private TextStickerView textstickerview;

    public VideoAddWaterMarkThread(VideoEditActivity video, TextStickerView textstickerview) {
      super();
      this.textstickerview = textstickerview;
      mWeakReference = new WeakReference<>(video);
    }

    @Override
    public void run() {
      super.run();
      // Runs on this worker, so savePngFromView draws the sticker view off the main thread.
      mWeakReference.get().doVideoAddWaterMark(textstickerview);
    }
  }

  /**
   * Carries a crop that toVideoCropThread has already converted to video pixels.
   */
  private static class VideoCropThread extends Thread {
    private int cropX;
    private int cropY;
    private int cropWidth;
    private int cropHeight;
    private WeakReference<VideoEditActivity> mWeakReference;

    public VideoCropThread(VideoEditActivity video, int cropX, int cropY, int width,
        int height) {
      super();
      this.cropX = cropX;
      this.cropY = cropY;
      this.cropWidth = width;
      this.cropHeight = height;
      mWeakReference = new WeakReference<>(video);
    }

    @Override
    public void run() {
      super.run();
      // The arguments follow doVideoCrop's order: width, height, x, y.
      mWeakReference.get().doVideoCrop(cropWidth, cropHeight, cropX, cropY);
    }
  }

  private static class VideoToGifThread extends Thread {
    private WeakReference<VideoEditActivity> mWeakReference;

    public VideoToGifThread(VideoEditActivity video) {
      super();
      mWeakReference = new WeakReference<>(video);
    }

    @Override
    public void run() {
      super.run();
      mWeakReference.get().doVideoToGif();
    }
  }

  /**
   * Drives the processing chain and the text panel's delayed actions on the main thread, reaching
   * the activity through a weak reference.
   */
  private static class CustomHandler extends Handler {
    private WeakReference<VideoEditActivity> mWeakReference;

    public CustomHandler(VideoEditActivity videoEdit) {
      mWeakReference = new WeakReference<>(videoEdit);
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      VideoEditActivity videoEdit = mWeakReference.get();
      switch (msg.what) {
        case MSG_SHOW_INPUT:
          String text = videoEdit.mTextStickerView.getText();
          //When opening the soft keyboard, set the text font color to the current color
          videoEdit.mTextSticker.setTextColor(videoEdit.mCurrentColor);
          videoEdit.mTextSticker.setText(videoEdit.mTextStickerView.getText());
          videoEdit.mTextSticker.requestFocus();
          // The sticker text starts as null in onCreate, so the cursor is placed only when text
          // exists.
          if (text != null) {
            videoEdit.mTextSticker.setSelection(text.length());
          }
          videoEdit.mInputMethodManager.showSoftInput(videoEdit.mTextSticker, 0);
          break;
        case MSG_SHOW_COLOR:
          videoEdit.mFontRecycler.setVisibility(View.GONE);
          videoEdit.mColorRecycler.setVisibility(View.VISIBLE);
          break;
        case MSG_SHOW_FONT:
          videoEdit.mColorRecycler.setVisibility(View.GONE);
          videoEdit.mFontRecycler.setVisibility(View.VISIBLE);
          break;
        case MSG_WATERMARK_DONE:
          // Runs after a successful watermark or when there was no sticker; a set crop goes next,
          // otherwise the GIF.
          if (videoEdit.mCropWidth != 0 && videoEdit.mCropHeight != 0) {
            videoEdit.toVideoCropThread();
          } else {
            videoEdit.toVideoToGifThread();
          }
          break;
        case MSG_CROPVIDEO_DONE:
          // The GIF is sized from the cropped video, not the whole one.
          videoEdit.setVideoSize(videoEdit.mCurrentVideoPath);
          videoEdit.setCurrentSize(videoEdit.mCurrentResolutionPos);
          videoEdit.toVideoToGifThread();
          break;
        case MSG_VIDEOTOGIF_DONE:
          // Dismissed before the share screen starts; the GIF stage posts this whatever its ffmpeg
          // flag was.
          videoEdit.mProgressDialog.dismiss();
          // The next run starts again from the video this screen was opened with.
          videoEdit.mCurrentVideoPath = videoEdit.getIntent().getStringExtra("path");
          // The share screen receives the scaled output size that setCurrentSize computed from the
          // cropped or original video.
          videoEdit.startToFileShare(videoEdit.mCurrentGifPath, videoEdit.mCurrentWidth, videoEdit.mCurrentHeight);
          break;
        case MSG_VIDEOTOPIC_DONE:
          // Reloads the current file into the preview and loops it once it is prepared. A failed
          // watermark or crop ends the chain here.
          videoEdit.mVideoView.setVideoPath(videoEdit.mCurrentVideoPath);
          videoEdit.mVideoView.start();
          videoEdit.mVideoView.setOnPreparedListener(mp -> {
            mp.start();
            mp.setLooping(true);
          });
          videoEdit.mProgressDialog.dismiss();
          break;
        default:
          break;
      }
    }
  }

  /**
   * Type 1 and the size strings travel as extras, and the GIF path goes under the same "path" key
   * this screen reads.
   */
  private void startToFileShare(String gifPath, String width, String height) {
    Intent intent = new Intent(mContext, FileShareActivity.class);
    intent.putExtra("path", gifPath);
    intent.putExtra("type", 1);
    intent.putExtra("width", width);
    intent.putExtra("height", height);
    mContext.startActivity(intent);
  }

  /**
   * Multiplies before dividing so integer division loses only the remainder. Example: a 1080x1920
   * video at position 5 gives 540x960; a width of 721 at position 3 gives 2163 / 10 = 216. It
   * throws if the video size fields were never set.
   */
  private void setCurrentSize(int resolutionPos) {
    mCurrentWidth = String.valueOf(Integer.parseInt(mVideoWidth) * resolutionPos / 10);
    mCurrentHeight = String.valueOf(Integer.parseInt(mVideoHeight) * resolutionPos / 10);
  }

  /**
   * If the file is missing, the size and bitrate fields keep their old values.
   */
  private void setVideoSize(String videoPath) {
    if (Tools.isExists(videoPath)) {
      MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
      mediaMetadataRetriever.setDataSource(videoPath);
      String rotation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
      // A rotated recording stores its frame sideways, so a 1920x1080 file with rotation 90 gives
      // a width of 1080 and a height of 1920 here.
      if (rotation.equals("90") || rotation.equals("270")) {
        mVideoHeight = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        mVideoWidth = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
      } else {
        mVideoHeight = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        mVideoWidth = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
      }
      // Example: a bitrate of 8,000,000 divided by 1024 twice gives 7 in integer math, so the
      // value is "7M".
      mVideoBitrate = (Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)) / 1024 / 1024) + "M";
      // release is declared to throw IOException, which is why it is wrapped here.
      try {
        mediaMetadataRetriever.release();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      showAlertDialog();
      // Back never finishes directly and always goes through the confirm dialog.
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * The custom layout is set after show(), when the dialog's window exists; tv_giveup finishes the
   * activity and tv_no only closes the dialog.
   */
  private void showAlertDialog() {
    AlertDialog alertDialog = new AlertDialog.Builder(VideoEditActivity.this).create();
    alertDialog.show();
    Window window = alertDialog.getWindow();
    window.setContentView(R.layout.view_alertdialog);
    TextView tvQuit = window.findViewById(R.id.tv_giveup);
    TextView tvContinue = window.findViewById(R.id.tv_no);
    tvQuit.setOnClickListener(v -> {
      finish();
      alertDialog.dismiss();
    });
    tvContinue.setOnClickListener(v -> alertDialog.dismiss());
  }

  /**
   * Speed panel; the speed is kept only in mCurrentSpeed and is not saved through Tools.
   */
  private void initSpeedView() {
    contentView = LayoutInflater.from(mContext).inflate(R.layout.layout_speed, null);
    TextView tvTitle = contentView.findViewById(R.id.tv_edit_type);
    tvTitle.setText(R.string.title_playspeed);
    mCurrSpeed = contentView.findViewById(R.id.tv_speed);
    SeekBar seekBarSpeed = contentView.findViewById(R.id.seekbar_speed);
    seekBarSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Adding 1 keeps the speed at 1 or above. Example: progress 9 gives 10, shown as 0.1 with
        // the unit string.
        mModifySpeed = progress + 1;
        String speed = ((float) mModifySpeed / 100) + getString(R.string.text_speed_unit);
        mCurrSpeed.setText(speed);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
    // Set after the listener is attached, so when this moves the bar from its starting position
    // the listener fills the label and mModifySpeed.
    seekBarSpeed.setProgress(mCurrentSpeed - 1);
    ImageView icDecrease = contentView.findViewById(R.id.ic_decrease);
    // The buttons step the bar by one; SeekBar clamps the value to its range.
    icDecrease.setOnClickListener(view -> seekBarSpeed.setProgress(seekBarSpeed.getProgress() - 1));
    ImageView icIncrease = contentView.findViewById(R.id.ic_increase);
    icIncrease.setOnClickListener(view -> seekBarSpeed.setProgress(seekBarSpeed.getProgress() + 1));
    ImageView icClose = contentView.findViewById(R.id.ic_close);
    icClose.setOnClickListener(view -> {
      mModifySpeed = mCurrentSpeed;
      mPopupWindow.dismiss();
    });
    ImageView icOk = contentView.findViewById(R.id.ic_ok);
    icOk.setOnClickListener(view -> {
      mCurrentSpeed = mModifySpeed;
      mPopupWindow.dismiss();
    });
    mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    mPopupWindow.setFocusable(false);
  }

  private void initQualityView() {
    contentView = LayoutInflater.from(mContext).inflate(R.layout.layout_quality, null);
    TextView tvTitle = contentView.findViewById(R.id.tv_edit_type);
    tvTitle.setText(R.string.text_adjust_quality);
    RadioGroup rg = contentView.findViewById(R.id.rg_quality);
    // Only the two radio ids are mapped: high quality is 0 and low quality is 1.
    rg.setOnCheckedChangeListener((radioGroup, i) -> {
      switch (i) {
        case R.id.rb_high_quality:
          mModifyQuality = 0;
          break;
        case R.id.rb_low_quality:
          mModifyQuality = 1;
          break;
        default:
      }
    });

    RadioButton rbHquality = contentView.findViewById(R.id.rb_high_quality);
    RadioButton rbLquality = contentView.findViewById(R.id.rb_low_quality);
    // The group listener is already attached, so checking a button also sets mModifyQuality to the
    // saved value.
    if (mCurrentQuality == 0) {
      rbHquality.setChecked(true);
    } else {
      rbLquality.setChecked(true);
    }

    TextView tvQuality = contentView.findViewById(R.id.tv_quality);
    // Also recomputes mCurrentWidth and mCurrentHeight for the saved position through
    // setCurrentSize.
    setResolution(tvQuality, mCurrentResolutionPos);

    SeekBar seekBarQuality = contentView.findViewById(R.id.seekbar_quality);
    // Progress is the position minus one, as a move stores progress + 1. The progress is set
    // before the listener is attached, so this initial value does not change mModifyResolutionPos.
    seekBarQuality.setProgress(mCurrentResolutionPos - 1);
    seekBarQuality.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mModifyResolutionPos = progress + 1;
        // Each move rewrites mCurrentWidth and mCurrentHeight at once, before OK, which is why
        // closing the panel must recompute them.
        setResolution(tvQuality, mModifyResolutionPos);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });

    ImageView icClose = contentView.findViewById(R.id.ic_close);
    icClose.setOnClickListener(view -> {
      // Closing without confirming discards the pending resolution and the size it set.
      mModifyResolutionPos = mCurrentResolutionPos;
      setCurrentSize(mCurrentResolutionPos);
      mPopupWindow.dismiss();
    });
    ImageView icOk = contentView.findViewById(R.id.ic_ok);
    icOk.setOnClickListener(view -> {
      // OK keeps the size from the last move and stores both choices for the next visit.
      mPopupWindow.dismiss();
      mCurrentQuality = mModifyQuality;
      mCurrentResolutionPos = mModifyResolutionPos;//Saving resolution changes
      Tools.saveCustomData(mContext, "current_quality", mCurrentQuality);
      Tools.saveCustomData(mContext, "current_Resolution", mCurrentResolutionPos);
    });
    mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    mPopupWindow.setFocusable(false);
  }

  /**
   * Example: a 1080x1920 video at position 5 shows "540x960 (50%)".
   */
  private void setResolution(TextView view, int resolutionPos) {
    //Get the resolution size after change
    setCurrentSize(resolutionPos);
    String resolution = String.format("%sx%s (%d%%)", mCurrentWidth, mCurrentHeight,
        (resolutionPos * 10));
    view.setText(resolution);
  }

  private void initFpsView() {
    contentView = LayoutInflater.from(mContext).inflate(R.layout.layout_fps, null);
    TextView tvTitle = contentView.findViewById(R.id.tv_edit_type);
    tvTitle.setText(R.string.text_adjust_fps);
    RecyclerView recyclerView = contentView.findViewById(R.id.rv_fps);
    LinearLayoutManager manager = new LinearLayoutManager(mContext);
    manager.setOrientation(LinearLayoutManager.HORIZONTAL);
    recyclerView.setLayoutManager(manager);
    // The adapter receives the saved index to mark it; a click only stores a pending index.
    FpsChooseAdapter adapter = new FpsChooseAdapter(UtilData.mListFps, mCurrentFpsPos);
    recyclerView.setAdapter(adapter);
    adapter.setOnFpsItemClickListener((view, pos) -> mModifyFpsPos = pos);
    ImageView icClose = contentView.findViewById(R.id.ic_close);
    icClose.setOnClickListener(view -> {
      // Closing without confirming discards the pending frame rate.
      mModifyFpsPos = mCurrentFpsPos;
      mPopupWindow.dismiss();
    });
    ImageView icOk = contentView.findViewById(R.id.ic_ok);
    icOk.setOnClickListener(view -> {
      mPopupWindow.dismiss();
      mCurrentFpsPos = mModifyFpsPos;
      // The string from the list is used as the ffmpeg -r value in both GIF commands.
      mCurrentFps = UtilData.mListFps.get(mCurrentFpsPos);
      //save frame rate changes
      Tools.saveCustomData(mContext, "current_fps", mCurrentFpsPos);
    });
    mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    mPopupWindow.setFocusable(false);
  }

  /**
   * Builds a fresh text panel each time it opens, so listeners and adapters start from the saved
   * color and font indexes.
   */
  private void initTextView() {
    contentView = LayoutInflater.from(mContext).inflate(R.layout.layout_text, null);
    mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    TextView cancel = contentView.findViewById(R.id.tv_text_cancel);
    cancel.setOnClickListener(view -> mPopupWindow.dismiss());
    mTextSticker = contentView.findViewById(R.id.et_sticker);
    mTextSticker.setFocusable(true);
    mTextSticker.setFocusableInTouchMode(true);

    mTextSticker.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any change to the text, including the one that MSG_SHOW_INPUT makes when it loads the
        // sticker text, enables the complete button.
        if (!mComplete.isEnabled()) {
          mComplete.setEnabled(true);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });

    // The VideoView edges are passed as the sticker's movement limits when there is no crop.
    int right = mVideoView.getRight();
    int bottom = mVideoView.getBottom();
    int left = mVideoView.getLeft();
    int top = mVideoView.getTop();
    //If it is not cropped, text can be displayed on the entire video;
    // otherwise it can only be displayed within the cropped area.
    if (mCropWidth == 0 || mCropHeight == 0) {
      mTextStickerView.setViewMaxSize(right, bottom, left, top);
    } else {
      mTextStickerView.setViewMaxSize(mCropWidth, mCropHeight, mStartCropX, mStartCropY);
    }

    //Hide color/font boxes when edittext is single clicked
    mTextSticker.setOnClickListener(view -> {
      mColorRecycler.setVisibility(View.GONE);
      mFontRecycler.setVisibility(View.GONE);
    });

    mComplete = contentView.findViewById(R.id.tv_text_complete);
    // Applying text, color and font and making the sticker visible is what makes Next run the
    // watermark stage.
    mComplete.setOnClickListener(view -> {
      String text = mTextSticker.getText().toString();
      mTextStickerView.setText(text);
      mTextStickerView.setTextColor(mCurrentColor);
      mTextStickerView.setTypeface(mCurrentFont);
      mTextStickerView.setVisibility(View.VISIBLE);
      mPopupWindow.dismiss();
    });

    mRootView = contentView.findViewById(R.id.view_rootview);
    ImageView ivKeyboard = contentView.findViewById(R.id.iv_keyboard);
    ivKeyboard.setOnClickListener(view -> {
      //If the keyboard is displayed, the color/font box will be hidden and the show
      //keyboard will be clicked, and vice versa on the contrary
      if (isKeyboardShown(mRootView)) {
        mColorRecycler.setVisibility(View.GONE);
        mFontRecycler.setVisibility(View.GONE);
        mInputMethodManager.showSoftInput(mTextSticker, 0);
      } else {
        mInputMethodManager.hideSoftInputFromWindow(mTextSticker.getWindowToken(), 0);
      }
    });

    mColorRecycler = contentView.findViewById(R.id.rv_sticker_color);
    // Six colors per row; a click changes the color and the index, so the next panel marks the
    // same entry.
    GridLayoutManager colorLayoutManager = new GridLayoutManager(mContext, 6);
    mColorRecycler.setLayoutManager(colorLayoutManager);
    ColorChooseAdapter colorChooseAdapter = new ColorChooseAdapter(UtilData.mListColor, mColorPos);
    mColorRecycler.setAdapter(colorChooseAdapter);
    colorChooseAdapter.setOnColorItemClickListener((view, pos) -> {
      mCurrentColor = UtilData.mListColor.get(pos);
      mColorPos = pos;
    });

    mFontRecycler = contentView.findViewById(R.id.rv_sticker_typeface);
    // Two fonts per row, with the same index handling as the colors.
    GridLayoutManager fontLayoutManager = new GridLayoutManager(mContext, 2);
    mFontRecycler.setLayoutManager(fontLayoutManager);
    FontChooseAdapter fontChooseAdapter = new FontChooseAdapter(UtilData.mListFont,
        UtilData.mListFontSelect, mFontPos);
    mFontRecycler.setAdapter(fontChooseAdapter);
    fontChooseAdapter.setOnFontItemClickListener((view, pos) -> {
      mCurrentFont = UtilData.mListTypeface.get(pos);
      mFontPos = pos;
    });

    ImageView ivTextColor = contentView.findViewById(R.id.iv_text_color);
    ivTextColor.setOnClickListener(view -> {
      //Close the keyboard if needed, then show the color box after 100ms
      if (!isKeyboardShown(mRootView)) {
        mInputMethodManager.hideSoftInputFromWindow(mTextSticker.getWindowToken(), 0);
      }
      // After 100 ms, MSG_SHOW_COLOR hides the font grid and shows the color grid.
      mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SHOW_COLOR), 100);
    });
    ImageView ivTextFont = contentView.findViewById(R.id.iv_text_font);
    ivTextFont.setOnClickListener(view -> {
      if (!isKeyboardShown(mRootView)) {
        mInputMethodManager.hideSoftInputFromWindow(mTextSticker.getWindowToken(), 0);
      }
      mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SHOW_FONT), 100);
    });
    ImageView ivClose = contentView.findViewById(R.id.iv_close_text_bar);
    ivClose.setOnClickListener(view -> mPopupWindow.dismiss());
    mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    // Unlike the other panels, this popup takes focus so the EditText can receive the keyboard;
    // SOFT_INPUT_ADJUST_RESIZE makes the panel resize when the keyboard opens.
    mPopupWindow.setFocusable(true);
    mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    if (mInputMethodManager != null) {
      //100ms after showing popwindow and then pop up keyboard
      mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SHOW_INPUT), 100);
    }
  }

  /**
   * Builds the crop panel; a canvas choice is applied and saved at once, while the rectangle is
   * applied to the preview only by cropImageView.
   */
  private void initCropView() {
    contentView = LayoutInflater.from(mContext).inflate(R.layout.layout_crop, null);
    mImageCropView = contentView.findViewById(R.id.iv_crop);
    mImageCropView.setCanvasValue(mCurrentCanvasPos);

    RecyclerView recyclerView = contentView.findViewById(R.id.rv_canvas);
    LinearLayoutManager manager = new LinearLayoutManager(mContext);
    manager.setOrientation(LinearLayoutManager.HORIZONTAL);
    recyclerView.setLayoutManager(manager);
    CanvasChooseAdapter adapter = new CanvasChooseAdapter(UtilData.mListCanvas,
        mCurrentCanvasPos);
    recyclerView.setAdapter(adapter);
    adapter.setOnCanvasItemClickListener((view, pos) -> {
      mCurrentCanvasPos = pos;
      setCanvasView(mCurrentCanvasPos);
      mImageCropView.setCanvasValue(mCurrentCanvasPos);
      Tools.saveCustomData(mContext, "current_canvas", mCurrentCanvasPos);
    });

    int right = mVideoView.getRight();
    int bottom = mVideoView.getBottom();
    int left = mVideoView.getLeft();
    int top = mVideoView.getTop();
    // With no earlier crop, the frame starts from the saved preset; otherwise it starts from the
    // last rectangle.
    if (mCropWidth == 0 || mCropHeight == 0) {
      mImageCropView.setViewMaxSize(right, bottom, left, top);
      setCanvasView(mCurrentCanvasPos);
    } else {
      mImageCropView.setViewMaxSize(right, bottom, left, top);
      mImageCropView.setViewSize(mCropWidth, mCropHeight, mStartCropX, mStartCropY);
    }

    TextView completeBtn = contentView.findViewById(R.id.tv_crop_complete);
    completeBtn.setOnClickListener(view -> cropImageView());

    TextView cancelBtn = contentView.findViewById(R.id.tv_crop_cancel);
    cancelBtn.setOnClickListener(view -> mPopupWindow.dismiss());
    // Converts edges to origin and size. Example: l 40, t 100, r 440, b 400 gives a 400x300 crop
    // at (40, 100).
    mImageCropView.setLocationListener((l, t, r, b) -> {
      mStartCropX = l;
      mStartCropY = t;
      mCropWidth = r - l;
      mCropHeight = b - t;
    });
    // Raises the crop frame above its siblings so it receives touches.
    mImageCropView.bringToFront();

    mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    mPopupWindow.setFocusable(false);
  }

  /**
   * Sizes the crop frame for the chosen aspect ratio. The frame uses the full width, taken from the
   * VideoView's right edge, and is centred vertically on bottom / 2; where that is taller than the
   * video, it keeps its ratio at the full height instead (see setCanvasFrame).
   */
  private void setCanvasView(int canvasPos) {
    int right = mVideoView.getRight();
    int bottom = mVideoView.getBottom();
    int left = mVideoView.getLeft();
    int top = mVideoView.getTop();
    int width = right;
    int height = 0;
    // Heights are multiplied before dividing to keep integer precision. For right = 1080, case 3
    // gives 720 and case 5 gives 9720 / 16 = 607. Positions outside 0 to 5 leave the frame
    // unchanged.
    switch (canvasPos) {
      //Original Canvas
      case 0:
        mImageCropView.setViewSize(right, bottom, left, top);
        break;
      //Square Canvas
      case 1:
        height = width;
        setCanvasFrame(width, height);
        break;
      //2:1 Canvas
      case 2:
        height = 1 * width / 2;
        setCanvasFrame(width, height);
        break;
      //3:2 Canvas
      case 3:
        height = 2 * width / 3;
        setCanvasFrame(width, height);
        break;
      //4:3 Canvas
      case 4:
        height = 3 * width / 4;
        setCanvasFrame(width, height);
        break;
      //16:9 Canvas
      case 5:
        height = 9 * width / 16;
        setCanvasFrame(width, height);
        break;
    }
  }

  /**
   * Places a frame of the given size centred on the video, scaled down to the video's height where
   * it is taller.
   */
  private void setCanvasFrame(int width, int height) {
    int right = mVideoView.getRight();
    int bottom = mVideoView.getBottom();
    // Example: with right 1080 and bottom 800, a square of 1080 becomes 800x800 at x 140, y 0; a
    // 16:9 frame of 1080x607 stays as it is at x 0, y 400 - 303 = 97.
    if (height > bottom) {
      width = width * bottom / height;
      height = bottom;
    }
    mImageCropView.setViewSize(width, height, (right - width) / 2, bottom / 2 - height / 2);
  }

  /**
   * Dims the preview outside the crop. The full layer is filled translucent, and the crop bitmap's
   * offsets equal its size, so its rectangle is empty and the bitmap stays transparent. Drawn with
   * SRC_IN, it clears the crop area. mCropWidth and mCropHeight must be positive, because
   * Bitmap.createBitmap rejects zero sizes.
   */
  private void cropImageView() {
    int w = mCropImage.getWidth();
    int h = mCropImage.getHeight();
    Bitmap bmp = makeBitmap(w, h, R.color.translucent, 0, 0);
    Bitmap cropBmp = makeBitmap(mCropWidth, mCropHeight, R.color.opaque, mCropWidth, mCropHeight);
    Bitmap outBm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(outBm);
    Paint p = new Paint();
    p.setFilterBitmap(false);
    canvas.drawBitmap(bmp, 0, 0, p);
    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(cropBmp, mStartCropX, mStartCropY, p);
    p.setXfermode(null);
    mCropImage.setImageBitmap(outBm);
    // Limits the sticker to the crop once the crop is confirmed.
    mTextStickerView.setViewMaxSize(mCropWidth, mCropHeight, mStartCropX, mStartCropY);
    mPopupWindow.dismiss();
  }

  /**
   * Each action builds a new panel and replaces mPopupWindow, then the shared settings below apply
   * to it before it is shown at the bottom.
   */
  private void showPopwindow(int action) {
    switch (action) {
      case ACTION_QUALITY:
        initQualityView();
        break;
      case ACTION_SPEED:
        initSpeedView();
        break;
      case ACTION_FPS:
        initFpsView();
        break;
      case ACTION_TEXT:
        initTextView();
        break;
      case ACTION_CROP:
        initCropView();
        break;
    }
    mPopupWindow.setBackgroundDrawable(null);
    mPopupWindow.setOutsideTouchable(false);
    mPopupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
  }

  /**
   * Returns true when the root view's bottom lies within 100 pixels of the display height.
   * Example: a display of 2000 and a bottom of 1950 give 50, so true; a bottom of 1200 gives 800,
   * so false.
   */
  private boolean isKeyboardShown(View rootView) {
    final int softKeyboardHeight = 100;
    Rect r = new Rect();
    rootView.getWindowVisibleDisplayFrame(r);
    int heightDiff = getWindowManager().getDefaultDisplay().getHeight() - rootView.getBottom();
    return heightDiff < softKeyboardHeight;
  }

  /**
   * Fills the rectangle from (offsetx, offsety) to (w, h); zero offsets fill the whole bitmap, and
   * offsets equal to the size draw nothing.
   */
  private Bitmap makeBitmap(int w, int h, int id, int offsetx, int offsety) {
    Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bm);
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(ContextCompat.getColor(this, id));
    canvas.drawRect(offsetx, offsety, w, h, p);
    return bm;
  }

  /**
   * Each argument is its own array element for FFmpegKit.execute, so paths with spaces need no
   * quoting; -vf here carries the crop filter.
   */
  private String[] cropVideo(String videoPath, String outputPath, String op, String bitrate) {
    return new String[]{"ffmpeg", "-i", videoPath, "-b", bitrate, "-vf", op, outputPath};
  }

  private String[] addWaterMark(String videoPath, String outputPath, String stickerPath,
      String filterComplex, String bitrate) {
    return new String[]{"ffmpeg", "-i", videoPath, "-i", stickerPath, "-b", bitrate, "-filter_complex",
            filterComplex, "-y", outputPath};
  }

  /**
   * Single pass: -s sets the frame size and -r the frame rate, and ffmpeg chooses the GIF colors
   * itself.
   */
  private String[] videoToLowGif(String videoPath, String picPath, String fileSize, String fps) {
    return new String[]{"ffmpeg", "-i", videoPath, "-s", fileSize, "-r", fps, "-y", picPath};
  }

  /**
   * Second pass: the palette PNG is input 1, which the paletteuse filter in filterComplex reads as
   * [1:v].
   */
  private String[] videoToHighGif(String videoPath, String picPath, String globalPalettePath,
      String fps, String filterComplex) {
    return new String[]{"ffmpeg", "-i", videoPath, "-i", globalPalettePath,
            "-r", fps, "-lavfi", filterComplex, "-y", picPath};
  }

  /**
   * First pass: a palettegen filter in vf makes ffmpeg write a palette image instead of video.
   */
  private String[] globalPalette(String videoPath, String globalPalettePath, String vf)
  {
    return new String[] { "ffmpeg", "-i", videoPath, "-vf", vf, "-y", globalPalettePath };
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Pending messages are cleared first so that no chain step or panel action runs after destroy;
    // the cleanup is posted afterwards so this call does not remove it.
    mHandler.removeCallbacksAndMessages(null);
    mHandler.post(deleteFileRunnable);
  }

  Runnable deleteFileRunnable = new Runnable() {
    @Override
    public void run() {
      // Only the preview and sticker folders are emptied; the video and GIF outputs are left in
      // place.
      Tools.deleteAllFilesOfDir(new File(Objects.requireNonNull(mContext.getExternalFilesDir("/gifmaketool/preview")).getAbsolutePath()));
      Tools.deleteAllFilesOfDir(new File(Objects.requireNonNull(mContext.getExternalFilesDir("/gifmaketool/sticker")).getAbsolutePath()));
    }
  };

  /**
   * Example: a 400x300 crop at (80, 200) gives the filter "crop=400:300:80:200". The output name
   * is the current time in the video folder, and the bitrate reuses the source value.
   */
  private void doVideoCrop(int width, int height, int startX, int startY) {
    String videoPath = Objects.requireNonNull(mContext.getExternalFilesDir("/gifmaketool/video")).getAbsolutePath() + "/"
            + System.currentTimeMillis() + ".mp4";
    String op = String.format("crop=%s:%s:%s:%s", width, height, startX, startY);
    String[] cmd = cropVideo(mCurrentVideoPath, videoPath, op, mVideoBitrate);
    FFmpegKit.execute(cmd, new FFmpegKit.KitInterface() {
      @Override
      public void onStart() {
      }

      @Override
      public void onEnd(int flag) {
        // The next stage reads mCurrentVideoPath, so it must point at the cropped file before the
        // done message is posted. A failed crop stops the chain on the video this screen was
        // opened with.
        mCurrentVideoPath = flag == 0 ? videoPath : getIntent().getStringExtra("path");
        mHandler.obtainMessage(flag == 0 ? MSG_CROPVIDEO_DONE : MSG_VIDEOTOPIC_DONE).sendToTarget();
      }

      @Override
      public void onProgress(int progress) {
      }
    });
  }

  /**
   * Draws the view at its current laid-out size into an ARGB bitmap, so a view with zero width or
   * height cannot be saved.
   */
  private void savePngFromView(View view, String path) {
    int width = view.getWidth();
    int height = view.getHeight();
    Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    view.draw(c);
    File file = new File(path);
    try {
      FileOutputStream fos = new FileOutputStream(file);
      // PNG is lossless, so the quality argument 100 has no effect. Errors are printed and the
      // method returns without a file, which fails the watermark command.
      b.compress(Bitmap.CompressFormat.PNG, 100, fos);
      fos.flush();
      fos.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The sticker PNG has the size of the whole sticker view and is scaled to the video size, so its
   * content lands where it appeared over the preview. Example: a 1080x1920 video gives
   * "scale=1080:1920", and the overlay offsets become 0.
   */
  private void doVideoAddWaterMark(TextStickerView textStickerView) {
    String stickerPath = Objects.requireNonNull(mContext.getExternalFilesDir("/gifmaketool/sticker")).getAbsolutePath()
            + "/" + System.currentTimeMillis() + ".png";
    String videoPath = Objects.requireNonNull(mContext.getExternalFilesDir("/gifmaketool/video")).getAbsolutePath() + "/"
            + System.currentTimeMillis() + ".mp4";
    savePngFromView(textStickerView, stickerPath);
    String filterComplex = String.format("[1:v]scale=%s:%s[img1];[0:v][img1]overlay=" +
        "(main_w-overlay_w)/2:(main_h-overlay_h)/2", mVideoWidth, mVideoHeight);
    String[] cmd = addWaterMark(mCurrentVideoPath, videoPath, stickerPath, filterComplex, mVideoBitrate);
    FFmpegKit.execute(cmd, new FFmpegKit.KitInterface() {
      @Override
      public void onStart() {
      }

      @Override
      public void onEnd(int flag) {
        // The crop or GIF stage that follows reads mCurrentVideoPath, so it must point at the
        // watermarked file before the message is posted. A failed watermark, for example with no
        // sticker PNG written, stops the chain on the video this screen was opened with.
        mCurrentVideoPath = flag == 0 ? videoPath : getIntent().getStringExtra("path");
        mHandler.obtainMessage(flag == 0 ? MSG_WATERMARK_DONE : MSG_VIDEOTOPIC_DONE).sendToTarget();
      }

      @Override
      public void onProgress(int progress) {
      }
    });
  }

  /**
   * Reads mCurrentVideoPath, mCurrentWidth, mCurrentHeight and mCurrentFps as the chain left them.
   * Quality 0 runs a palette pass whose onEnd starts the GIF pass whatever its flag; other values
   * run one pass. Each branch posts MSG_VIDEOTOGIF_DONE when its last command ends.
   */
  private void doVideoToGif() {
    if (mCurrentQuality == 0) {
      mGlobalPalettePicPath = Objects.requireNonNull(getExternalFilesDir("/gifmaketool/sticker")).getAbsolutePath()
          + "/" + System.currentTimeMillis() + ".png";
      String filterComplex = String.format("scale=%s:%s:flags=lanczos,palettegen", mCurrentWidth, mCurrentHeight);
      String[] cmd = globalPalette(mCurrentVideoPath, mGlobalPalettePicPath, filterComplex);
      FFmpegKit.execute(cmd, new FFmpegKit.KitInterface() {
        @Override
        public void onStart() {
        }

        @Override
        public void onEnd(int flag) {
          String picPath = Objects.requireNonNull(getExternalFilesDir("/gifmaketool/gif")).getAbsolutePath();
          // Tools.getFileName gives the path in the GIF folder that the handler later hands to the
          // share screen.
          mCurrentGifPath = Tools.getFileName(picPath, ".gif");
          String filterComplex = String.format("scale=%s:%s:flags=lanczos[x];[x][1:v]paletteuse", mCurrentWidth, mCurrentHeight);
          String[] cmd = videoToHighGif(mCurrentVideoPath, mCurrentGifPath, mGlobalPalettePicPath, mCurrentFps, filterComplex);
          FFmpegKit.execute(cmd, new FFmpegKit.KitInterface() {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(int flag) {
              mHandler.obtainMessage(MSG_VIDEOTOGIF_DONE).sendToTarget();
            }

            @Override
            public void onProgress(int progress) {
            }
          });
        }

        @Override
        public void onProgress(int progress) {
        }
      });
    } else {
      String gifpath = Objects.requireNonNull(getExternalFilesDir("/gifmaketool/gif")).getAbsolutePath();
      mCurrentGifPath = Tools.getFileName(gifpath, ".gif");
      String fileSize = mCurrentWidth + "x" + mCurrentHeight;
      String[] cmd = videoToLowGif(mCurrentVideoPath, mCurrentGifPath, fileSize, mCurrentFps);
      FFmpegKit.execute(cmd, new FFmpegKit.KitInterface() {
        @Override
        public void onStart() {
        }

        @Override
        public void onEnd(int flag) {
          mHandler.obtainMessage(MSG_VIDEOTOGIF_DONE).sendToTarget();
        }

        @Override
        public void onProgress(int progress) {
        }
      });
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reports the resume to the analytics agent, paired with onPause.
    MobclickAgent.onResume(this);
    // setCurrentSize parses mVideoWidth and mVideoHeight, so setVideoSize must run first. On
    // return from the share screen, mCurrentVideoPath points at the video this screen was opened
    // with again, and that file is what replays here.
    setVideoSize(mCurrentVideoPath);
    setCurrentSize(mCurrentResolutionPos);
    mVideoView.setVideoPath(mCurrentVideoPath);
    mVideoView.start();
    mVideoView.setOnPreparedListener(mp -> {
      mp.start();
      mp.setLooping(true);
    });
  }

  @Override
  protected void onPause() {
    super.onPause();
    MobclickAgent.onPause(this);
  }

  /**
   * Creates a new dialog for each run; the layout is set after show() so it replaces the default
   * spinner content, and tv_message shows the given text.
   */
  private void showProgressDialog(String message) {
    mProgressDialog = new ProgressDialog(mContext, R.style.CustomDialog);
    mProgressDialog.setCancelable(false);
    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    mProgressDialog.show();
    mProgressDialog.setContentView(R.layout.view_progress);
    TextView view = mProgressDialog.findViewById(R.id.tv_message);
    view.setText(message);
  }
}
