/*
 * Animates a coin bitmap bouncing inside a drawing surface, with its acceleration taken from the
 * device's accelerometer. The constructor picks the first accelerometer and loads the bitmap.
 * surfaceCreated registers the sensor listener and starts a loop thread, surfaceChanged sets the
 * bounds, and surfaceDestroyed stops both. The sensor callback writes gx and gy, which the loop
 * adds to the velocity each frame before moving and redrawing the coin.
 */
package net.lanbera.magiccoin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

public class MovingCoin extends SurfaceView implements SurfaceHolder.Callback,SensorEventListener,Runnable{
	
	private SurfaceHolder surfaceHolder;
	private Bitmap coin;
	private int coinWidth;
	private int coinHeight;

	/**
	 * Volatile so that the null written in surfaceDestroyed is seen by the loop thread, which then
	 * leaves its while loop.
	 */
	private volatile Thread thread;
	private SensorManager sensorManager;
	private Sensor accelometer;
	private int px = 10;
	private int py = 10;
	private float gx = 4;
	private float gy = 4;
	private float vx = 0;
	private float vy = 0;
	/**
	 * Share of speed kept after a bounce: a vx of 8 hitting a wall becomes -6.
	 */
	private float elastic = 0.75f;
	private int surfaceWidth;
	private int surfaceHeight;
	
	 public MovingCoin(Context context) {
	    	super(context);
	 			
	    	sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
	    	List <Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
	 		if(sensors.size() > 0){
	 			accelometer = sensors.get(0);
	 		}
		  //BitmapをリソースマネージャーからBitmapFactoryを使って取得し、メンバーcoinに渡す
	 		coin = BitmapFactory.decodeResource(getResources(), R.drawable.coin);
	 		coinWidth = coin.getWidth();
	 		coinHeight = coin.getHeight();
	
	 		surfaceHolder = this.getHolder();
	 		surfaceHolder.addCallback(this);
	 		setFocusable(true);
		 
	 }

	@Override
	public void run() {
		while(thread != null){
			Canvas canvas = surfaceHolder.lockCanvas();
			if(canvas != null){
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(coin, px, py, null);
				surfaceHolder.unlockCanvasAndPost(canvas);
			}

			vx += gx;
			// Reverses only while the coin is outside and still moving outward, so it is not
			// flipped again on the frames it takes to come back inside.
			if(px < 0 && vx < 0 || surfaceWidth < px && vx > 0){
				vx = -(vx * elastic);
			}
			px = (int) (px + vx);

			vy += gy;
			if(py < 0 && vy < 0 || surfaceHeight < py && vy > 0){
				vy = -(vy * elastic);
			}
			py = (int)(py + vy);

			try {
				// Roughly 20 frames a second, so gx and gy are added to the velocity once per
				// frame.
				Thread.sleep(50);
			}catch(Exception e){}
		}		
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, 	int height) {
		// Bounds are the largest top-left positions that keep the whole coin on the surface.
		surfaceWidth = width - coinWidth;
		surfaceHeight = height - coinHeight;
	}

	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if(accelometer != null){
			sensorManager.registerListener(this, accelometer, SensorManager.SENSOR_DELAY_NORMAL);
 		}
 		thread = new Thread(this);
 		thread.start();
	}

	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		sensorManager.unregisterListener(this);
 		thread = null;

	}
	
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	public void onSensorChanged(SensorEvent event) {
		if(event.sensor == accelometer){
			// Sensor readings replace the per-frame acceleration.
			gx = -event.values[0];
			gy = event.values[1];
 		}
	}
}
