/*
 * Entry screen for login. On creation it shows a quick-login fragment if a stored user exists, and
 * otherwise the login-method chooser. While the activity is resumed, startAdAnim loads ad rows
 * from the database and starts a Timer. Every 2.5 s the Timer posts to a main-thread Handler,
 * whose showAdImage builds an ImageView, loads the ad bitmap and floats it up the screen inside
 * its own overlay layer on the decor view. Touching the moving image opens its shop URL.
 * closeAdAnim, called from onPause, stops the Timer and clears the loader so that the next
 * onResume starts the ads again.
 */
package com.peldelia.gamelunesdk.ui;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.peldelia.gamelunesdk.bean.AdImage;
import com.peldelia.gamelunesdk.bean.User;
import com.peldelia.gamelunesdk.bitmap.AsyncImageLoader;
import com.peldelia.gamelunesdk.bitmap.FileCache;
import com.peldelia.gamelunesdk.bitmap.MemoryCache;
import com.peldelia.gamelunesdk.db.dao.AdImageDao;
import com.peldelia.gamelunesdk.db.dao.UserDao;
import com.peldelia.gamelunesdk.util.Constants;
import com.peldelia.gamelunesdk.util.Resource;
import com.peldelia.gamelunesdk.util.Util;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 登陆入口Activity
 * 
 * */
@SuppressLint("NewApi")
public class LoginActivity extends BaseActivity{
	
	/**
	 * timer and imageLoader are non-null only while ads are running; onResume uses the fact that
	 * both are null to decide whether to restart.
	 */
	private Timer timer;
	private AsyncImageLoader imageLoader;
	private List<AdImage> adImages;
	private Point size;
	
	/**
	 * This Handler is created during field initialization on the UI thread, so showAdImage runs
	 * there and can touch views; the TimerTask thread only posts messages to it.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			showAdImage();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must be called before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(Resource.getLayout(this, "peldelia_center_fragment"));
		super.onCreate(savedInstanceState);
		
		initDefualt();
	}
	

	private void initDefualt() {
		
		/**
		 * 查询是否存在本地生成的User，如果没有则显示登陆方式选择界面，
		 * 若存在则显示快速登陆界面
		 * 
		 * */
		
		UserDao userdb=UserDao.getInstance(this);
		// The DAO is closed right after the single read, before any fragment work starts.
		User user = userdb.getLast();
		userdb.close();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		if (null!=user) {
			ShortcutLoginFragment fragment = new ShortcutLoginFragment();
			transaction.replace(Resource.getId(this,"peldelia_parent"), fragment);
			// onBackPressed below does nothing, so the system back key never pops this entry.
			transaction.addToBackStack("ShortcutLoginFragment");
		} else{
			LoginSelectFragment fragment = new LoginSelectFragment();
			transaction.replace(Resource.getId(this,"peldelia_parent"), fragment);
			transaction.addToBackStack("LoginSelectFragment");
		}
		transaction.commit();
		
	}

	@Override
	protected void onResume() {
        super.onResume();
        // Both fields are null after onPause. They also stay null when the last query found no
        // ads, so every resume queries the ad table again.
        if(timer==null&&imageLoader==null){
        	startAdAnim();
        }
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        // Only the timer stops here; layers that are already animating run on until their own end
        // handler removes them.
        closeAdAnim();
	}
	
	/**
	 * This empty override swallows the back key, so the activity and its fragment back stack
	 * cannot be left with it.
	 */
	@Override
	public void onBackPressed() {
		
	}
	
	private void startAdAnim(){
		
		//从数据库查询数据集合（广告条数据）
		AdImageDao adImageDao = AdImageDao.getInstance(this);
		// adImages and adImageIndex survive closeAdAnim; only the timer, loader and size are
		// reset.
		adImages = adImageDao.selectAll();
		adImageDao.close();
		// With zero rows, timer and imageLoader stay null, no ad is shown, and the next onResume
		// queries again.
		adImageDaoSize = adImages.size();
		if(adImageDaoSize==0){
			return;
		}
		
		//屏幕尺寸信息
		Display display = getWindowManager().getDefaultDisplay();
		size = new Point();
		// Only size.y is used: it sets the start height, 60 px above the bottom, and the travel
		// distance, one full screen height upward.
		display.getSize(size);
		MemoryCache mcache=new MemoryCache();
		FileCache fcache=new FileCache(this,Constants.IMAGE_CACHE);
		// A new MemoryCache is created on each start, so in-memory bitmaps last only for this run
		// of ads.
		imageLoader=new AsyncImageLoader(this, mcache, fcache);
		
		//定时刷新图片
		timer=new Timer();
		TimerTask timerTask= new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
		        message.what = 1;
		        handler.sendMessage(message);
			}
		};
		
		// The first ad appears after 1000 ms and then one every 2500 ms; with 10000 ms animations,
		// about four ads are on screen at once.
		timer.schedule(timerTask, 1000, 2500);
	}
	
	/**
	 * Every step checks for null, so calling this twice or before startAdAnim has no effect;
	 * clearing imageLoader and size also makes showAdImage ignore any timer message still in the
	 * queue.
	 */
	private void closeAdAnim() {
		if(timer!=null){
			timer.cancel();
			timer=null;
		}
		//下载后的图片被GC回收
		if(imageLoader!=null){
			imageLoader=null;
		}
		if(size!=null){
			size=null;
		}
	}
	
	/**
	 * Index of the next ad in adImages; showAdImage wraps it back to 0.
	 */
	int adImageIndex;
	private int adImageDaoSize;
	@SuppressLint("NewApi")
	private void showAdImage() {
		// The index wraps before use: with 3 ads it goes 0, 1, 2, reaches 3 and resets to 0.
		// Because closeAdAnim does not reset it, a restart continues the rotation, and this check
		// also catches an index beyond a shorter new list.
		if(adImageIndex>=adImageDaoSize){
			adImageIndex=0;
		}
		
		// Both are null after closeAdAnim, so messages delivered after the timer stops create
		// nothing.
		if(imageLoader!=null&&size!=null){
			ImageView buyImg=new ImageView(this);
			
			// x is a random value from Util.generateRandom(0, 120); on a screen 1920 px tall, y is
			// 1860.
			int[] start_location=new int[]{Util.generateRandom(0, 120),size.y-60};
			
			AdImage adImage = adImages.get(adImageIndex);
			imageLoader.loadBitmap(buyImg, adImage.getImgUrl());
			adImageIndex++;
			
			// setAnim runs right after loadBitmap is called, without waiting for the bitmap to
			// arrive.
			setAnim(buyImg,adImage.getShopUrl(), start_location);
		}
	}
	
	/**
	 * This field holds only the most recently created layer; each ad's end handler removes its own
	 * layer through a captured local, not through this field.
	 */
	private ViewGroup anim_mask_layout;
	/**
	 * 创建动画层
	 * @return
	 */
	private ViewGroup createAnimLayout(final String skipUrl) {
		ViewGroup rootView = (ViewGroup) this.getWindow().getDecorView();
		final LinearLayout animLayout=new LinearLayout(this);
		// Fixed 400 px wide and full height; one such layer is created per ad and leaves with it.
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(400, ViewGroup.LayoutParams.MATCH_PARENT);
		animLayout.setLayoutParams(lp);
		// Every layer gets the same id, so the layer's shop URL is carried in its tag and read
		// back in onTouch.
		animLayout.setId(Integer.MAX_VALUE);
		animLayout.setTag(skipUrl);
		animLayout.setBackgroundResource(android.R.color.transparent);
		animLayout.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN is examined; returning false for every other event, and for a
				// miss, lets the event continue to other views.
				boolean eatAction=false;
				
				switch (event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		        	float x = event.getX();
		            float y = event.getY();

		            View childView = animLayout.getChildAt(0);
		            // The layout bounds of the image stay at its start position while the
		            // animation moves it, so the touch point has to be tested against the animated
		            // position.
		            if(LoginActivity.this.containPoint(childView, x, y)){
		            	String skipUrl=(String) v.getTag();
		            	Util.openLinkBySystem(LoginActivity.this,skipUrl);
		            	eatAction=true;
		            }
					break;

		        default:
		        	break;
		    	}
				
				return eatAction;
			}

		});
		
		// Index 0 makes the layer the first child of the decor view.
		rootView.addView(animLayout,0);
		return animLayout;
	}
	
	/**
	 * 获取Item是否包含了触摸点，包含则返回true
	 * @param listItem 广告条Item根View;
	 * @param x 触摸点x坐标
	 * @param y 触摸点y坐标
	 * @return true 包含 false否
	 */
	private boolean containPoint(View listItem,float x,float y){
        
        // A touch with no child, or with no running animation (before it starts or after
        // clearAnimation), never opens a link.
        if(listItem==null){
            return false;
        }

        Transformation tempTransformation = new Transformation();

        Animation itemAnim = listItem.getAnimation();

        if(itemAnim==null){
            return false;
        }                   
        
        // The animation is sampled at the view's drawing time so that the matrix matches the last
        // frame drawn.
        itemAnim.getTransformation(listItem.getDrawingTime(), tempTransformation);

        //取动画当前的变换矩阵，用其逆矩阵把触摸点映射回未变换的坐标
        Matrix matrix = tempTransformation.getMatrix();
        
        // The animation matrix works in the view's own coordinates. The touch is shifted by left
        // and top, mapped through the inverse, then shifted back into parent coordinates to be
        // compared with getHitRect.
        int dx=listItem.getLeft();
        int dy=listItem.getTop();
        
        float tempX = x - dx;
        float tempY = y - dy; 
        Matrix tempM=new Matrix();
        
        // If the matrix cannot be inverted, the raw touch point is tested as it is.
        if(matrix.invert(tempM)){
            
            float[] pointsSrc=new float[]{tempX,tempY};
            float[] pointsEnd=new float[]{0,0};
            tempM.mapPoints(pointsEnd,pointsSrc);

            // For example, with left=30 and top=1860 and a matrix that is only a translation by
            // (0, -500), a touch at (40, 1400) maps to (10, 40) and then back to (40, 1900), which
            // is inside the hit rect from (30, 1860) to (390, 1980).
            tempX=pointsEnd[0]+dx;
            tempY=pointsEnd[1]+dy;
        }
        
        Rect r = new Rect();
        listItem.getHitRect(r);
        return r.contains((int) tempX, (int) tempY);
	}
	
	/**
	 * Every ad is laid out at a fixed 360 by 120 px, whatever the size of its bitmap.
	 */
	private int adImageW=360;
	private int adImageH=120;
	
	/**
	 * 将view添加到动画层
	 * @param vg：动画层
	 * @param view：广告item
	 * @param location ：相对屏幕的位置
	 * @return
	 */
	private View addViewToAnimLayout(ViewGroup vg, View view, int[] location) {
		// setAnim adds the view to the layer before calling this, so these margins and this size
		// take effect on the next layout pass.
		int x = location[0];
		int y = location[1];
		
		int viewW = adImageW;
		int viewH = adImageH;
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(viewW, viewH);
		lp.leftMargin = x;
		lp.topMargin = y;
		view.setLayoutParams(lp);

		return view;
	}
	
	/**
	 * 设置动画
	 * @param v：广告item
	 * @param start_location：广告item在屏上初始位置
	 */
	private void setAnim(final View v, String skipUrl,final int[] start_location) {
		
		//清空
		anim_mask_layout = null; 
		//创建动画层
		anim_mask_layout = createAnimLayout(skipUrl);
		// The image must be a child of the layer before addViewToAnimLayout sets its LinearLayout
		// params.
		anim_mask_layout.addView(v); //把广告图添加到动画层
		final ViewGroup layer = anim_mask_layout;
		final View view = addViewToAnimLayout(anim_mask_layout, v, start_location);
		
		// End x is a random offset from generateRandom(-60, 140). End y of -size.y moves the image
		// up one screen height: on a 1920 px screen, from top 1860 to about -60.
		int[] end_location=new int[]{Util.generateRandom(-60, 140),-size.y};//结束位置的坐标
		final int endX = end_location[0];/*  动画移动到终点x*/
		final int endY = end_location[1];/*  动画移动到终点y*/
		
		
		//水平平移
		TranslateAnimation translateAnimationX = new TranslateAnimation(0, endX, 0, 0);
		translateAnimationX.setInterpolator(new LinearInterpolator());
		translateAnimationX.setRepeatCount(0);//动画重复执行的次数
		translateAnimationX.setFillAfter(true);
		//垂直平移
		TranslateAnimation translateAnimationY = new TranslateAnimation(0,0, 0, endY);
		translateAnimationY.setInterpolator(new AccelerateInterpolator());
		translateAnimationY.setRepeatCount(0);//动画重复执行的次数
		translateAnimationX.setFillAfter(true);
		
		//放大
		ScaleAnimation scaleAnimation = new ScaleAnimation(0.1f, 1f, 0.1f, 1f);		
		//透明度
		AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);

		/*
		 * 动画集合,所有动画完成后，广告图隐藏
		 */
		AnimationSet set = new AnimationSet(false);
		// Passing false to the AnimationSet constructor keeps each child's own interpolator.
		// fillAfter false returns the view to its layout position at the end, where onAnimationEnd
		// hides it.
		set.setFillAfter(false);
		set.addAnimation(translateAnimationY);
		set.addAnimation(translateAnimationX);
		set.addAnimation(scaleAnimation);
		set.addAnimation(alphaAnimation);
		// A duration set on the AnimationSet is pushed to every child, so all four animations run
		// together for 10000 ms while the image grows from 0.1 to full scale and fades in.
		set.setDuration(10000);//动画的执行时间
		// Attaching the listener after startAnimation still delivers onAnimationStart, because the
		// animation only begins on the next drawn frame.
		view.startAnimation(set);
		//动画监听事件
		set.setAnimationListener(new Animation.AnimationListener() {
			// 动画的开始
			@Override
			public void onAnimationStart(Animation animation) {
				v.setVisibility(View.VISIBLE);
			}
			// 动画的结束
			@Override
			public void onAnimationEnd(Animation animation) {
				// The view is hidden and its animation cleared, so containPoint returns false for
				// any touch that comes before the layer is removed.
				v.setVisibility(View.GONE);
				view.clearAnimation();
				// The layer is removed after the draw that ended the run, so layers do not pile up.
				layer.post(new Runnable() {
					public void run() {
						((ViewGroup) getWindow().getDecorView()).removeView(layer);
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}
	
	/**
	 * Restarting re-reads the display size for the new configuration; adImageIndex keeps its
	 * value, so the rotation continues.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        closeAdAnim();
        startAdAnim();
    }
	
}
