/*
 * Runs a photo-capture screen: each shutter press asks CameraContainer to take a picture, and the
 * bitmap comes back through onTakePictureEnd, where it is compressed to a file on an io thread.
 * The file path is then added to pathList and to the preview strip, both at index 0, so the newest
 * photo leads. Next returns pathList under the "pathList" extra; cancel either confirms through a
 * dialog or deletes the files and returns no data. The camera opens in onResume and stops in
 * onPause, and pending compression work is held in compositeSubscription until onDestroy clears
 * it.
 */
package com.torrelin.flowscan.camera;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.torrelin.flowscan.MyApplication;
import com.torrelin.flowscan.R;
import com.torrelin.flowscan.camera.util.DisplayUtil;
import com.torrelin.flowscan.util.ImageUtil;
import com.torrelin.flowscan.util.Utils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

/**
 * Takes photos, keeps their compressed file paths newest first, and returns them to the caller
 * with RESULT_CAMERA_CODE.
 */
public class CameraActivity extends AppCompatActivity implements CameraContainer.TakePictureListener, View.OnClickListener {
    private CameraContainer surfaceView = null;
    private ImageButton shutterBtn;
    /**
     * Set to the screen rate in initViewParams and stays -1 until then.
     */
    float previewRate = -1f;
    private TextView cancel;
    private TextView next;
    private LinearLayout mLinearLayout;
    /**
     * Cap on stored photos; the shutter handler compares pathList's size to it, so with 1 a second
     * press only shows a toast.
     */
    private int max_num = 1;

    /**
     * Compressed file paths, newest at index 0; the preview strip, the delete buttons, the image
     * pager and both finish paths all read this same list.
     */
    private ArrayList<String> pathList;
    private CompositeDisposable compositeSubscription;
    private TextView tvHint;

    /**
     * Read from the "currentButtonType" intent extra, 0 when absent; only the value 2 changes the
     * hint text.
     */
    private int currentButtonType = 0; //当前按钮类型
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // initIntent must run before initHint, which reads currentButtonType.
        initIntent();
        pathList = new ArrayList<>();
        initUI();
        initHint();
        initViewParams();
        // Created here so onTakePictureEnd can add its work; onDestroy clears it and sets it to
        // null.
        compositeSubscription = new CompositeDisposable();
    }

    private void initHint() {
        if (currentButtonType == 2) {
            tvHint.setText(getString(R.string.camera_hint_only));
        }
    }

    private void initIntent() {
        if (getIntent() != null) {
            currentButtonType = getIntent().getIntExtra("currentButtonType", 0);
        }
    }

    /**
     * 照片预览
     *
     * @param path 照片路径
     */
    private void addPreviewImage(final String path) {
        final View view = View.inflate(this, R.layout.view_camera_image_preview, null);
        // Each tile is 100dp square with 20dp side margins and a 10dp bottom margin, while Glide
        // loads the image at 80 by 80.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(Utils.dip2px(this, 100), Utils.dip2px(this, 100));
        layoutParams.setMargins(Utils.dip2px(this, 20), 0, Utils.dip2px(this, 20), Utils.dip2px(this, 10));
        view.setLayoutParams(layoutParams);
        final ImageView image = ((ImageView) view.findViewById(R.id.image));
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the pager at index 0 over the whole pathList, which is the newest photo.
                Utils.startImageViewPagerActivity(CameraActivity.this, 0, pathList, image);
            }
        });
        Log.e("yin", "addPreviewImage:" + path);
        Glide.with(this).load(path).override(80,80).into(image);
        ImageView imageDelete = (ImageView) view.findViewById(R.id.image_delete);
        // Inserting at index 0 matches pathList.add(0, ...), so tile order mirrors list order.
        mLinearLayout.addView(view, 0);
        imageDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removal is by path value, so the list and the strip stay in step; the file on
                // disk is left in place.
                pathList.remove(path);
                mLinearLayout.removeView(view);
            }
        });
    }

    private void initUI() {
        tvHint = findViewById(R.id.tv_hint);
        surfaceView = (CameraContainer) findViewById(R.id.camera_surfaceview);
        shutterBtn = (ImageButton) findViewById(R.id.btn_shutter);
        cancel = (TextView) findViewById(R.id.btn_cancel);
        next = (TextView) findViewById(R.id.btn_next);
        mLinearLayout = (LinearLayout) findViewById(R.id.mLinearLayout);
        next.setOnClickListener(this);
        cancel.setOnClickListener(this);
        shutterBtn.setOnClickListener(this);
    }

    /**
     * 控件参数设置
     */
    private void initViewParams() {
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        Point p = DisplayUtil.getScreenMetrics(this);
        // The preview surface is stretched to the full screen size reported by
        // DisplayUtil.getScreenMetrics.
        params.width = p.x;
        params.height = p.y;
        previewRate = DisplayUtil.getScreenRate(this); //默认全屏的比例预览
        surfaceView.setLayoutParams(params);

        //手动设置拍照ImageButton的大小为80dip X 80dip
        ViewGroup.LayoutParams p2 = shutterBtn.getLayoutParams();
        p2.width = DisplayUtil.dip2px(this, 80);
        p2.height = DisplayUtil.dip2px(this, 80);
        shutterBtn.setLayoutParams(p2);
    }

    @Override
    public void onTakePictureEnd(final Bitmap bm) {
        // Compression runs on an io thread through ImageUtil.getSmallImageFile and the path
        // arrives on the main thread, where view changes are allowed; the disposable goes into
        // compositeSubscription so onDestroy can cancel it.
        compositeSubscription.add(Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                e.onNext(ImageUtil.getSmallImageFile(CameraActivity.this, bm, true).getPath());
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<String>() {
                    @Override
                    public void onNext(String value) {
                        pathList.add(0, value);
                        addPreviewImage(value);//图片预览添加
                        // The shutter becomes clickable again once a path has arrived or saving failed.
                        shutterBtn.setClickable(true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Without this, a failed save would leave the shutter disabled with no way
                        // to take another photo.
                        shutterBtn.setClickable(true);
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_shutter:
                // The limit check comes before the shutter is disabled, so a refused press leaves
                // it clickable.
                if (pathList.size() == max_num) {
                    Utils.showToast(CameraActivity.this, "最多只能上传" + max_num + "张");
                    return;
                }
                // Disabled until onTakePictureEnd's observer gets a path or an error, so only one
                // capture is in flight.
                shutterBtn.setClickable(false);

                // Passing this registers the activity as the TakePictureListener that receives
                // onTakePictureEnd.
                surfaceView.takePicture(this);
                break;
            case R.id.btn_cancel:
                // With photos taken, the user chooses in a dialog whether to send or discard them;
                // with none, the activity returns no data at once.
                if (pathList.size() > 0) {
                    showWarmDialog();
                } else {
                    finishAndResultNothing();
                }
                break;
            case R.id.btn_next:
                finishAndResultData();
                break;
        }
    }

    /**
     * Deletes every captured file, then returns RESULT_CAMERA_CODE with no intent, so the caller
     * receives no paths. The success path uses the same code, so callers tell the two apart by
     * whether data is present.
     */
    private void finishAndResultNothing() {
        // Files already missing are skipped by the exists check.
        for (int i = 0; i < pathList.size(); i++) {
            String path = pathList.get(i);
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
        setResult(MyApplication.RESULT_CAMERA_CODE);
        finish();
    }

    private void finishAndResultData() {
        // With an empty list the activity stays open and only shows a toast.
        if (pathList.size() == 0) {
            Utils.showToast(this, "请先拍照");
            return;
        }
        Log.e("yin", "已拍照：" + pathList.toString());
        Intent intent = new Intent();
        // The caller reads the paths from the "pathList" extra, newest first.
        intent.putStringArrayListExtra("pathList", pathList);
        setResult(MyApplication.RESULT_CAMERA_CODE, intent);
        finish();
    }

    /**
     * 是否确认上传照片的警告框
     */
    private void showWarmDialog() {
        // The positive button sends the photos as Next does; the negative button deletes them and
        // returns no data.
        new AlertDialog.Builder(this).setTitle("温馨提示")
                .setMessage("您的相片未上传，是否继续上传？")
                .setPositiveButton("上传", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //是
                        finishAndResultData();
                    }
                })
                .setNegativeButton("不用", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //否
                        finishAndResultNothing();
                    }
                }).create().show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is opened in onResume and stopped here, so it is held only while the screen
        // is in the foreground.
        surfaceView.doStopCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        surfaceView.doStartCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        surfaceView.doStopCamera();
        if (compositeSubscription != null) {
            // Clearing disposes any compression still running, so its observer no longer touches
            // this activity's views.
            compositeSubscription.clear();
            compositeSubscription = null;
        }
    }

    @Override
    public void onAnimtionEnd(Bitmap bmp, boolean seccess) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press shows this toast and returns false without calling super.onKeyDown.
        Utils.showToast(this, "已禁用，请点击页面按钮执行操作！");
        return false;
    }
}
