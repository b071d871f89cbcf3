/*
 * Plays a decoded animation on its own thread. The constructor starts a thread that waits on the
 * Future for a DecodedAnimation, hands it to the Animator, then loops showing each frame and
 * sleeping for its delay. pause(), resume() and finish() flip two volatile flags and notify a
 * shared monitor, so a waiting loop wakes and re-reads them. finish() also interrupts and joins
 * the thread, so when it returns normally the loop has ended and the Animator has been recycled,
 * or shown an error if decoding failed.
 */
package com.oblevel.gifwidget.anim;

import android.util.Log;

import com.oblevel.gifwidget.gif.DecodedAnimation;

import java.util.concurrent.Future;

public class AnimatingThread {
	
	private final Animator      animator;
	private final Future<DecodedAnimation> futureAnimation;

	public AnimatingThread(Animator animator, Future<DecodedAnimation> futureAnimation) {
		super();
		this.animator = animator;
		this.futureAnimation = futureAnimation;

		// The thread starts inside the constructor, so the Animator may receive setAnimation or
		// showError before the caller has used the new object; runnable and signaller are field
		// initializers and are already set by this point.
		thread = new Thread(runnable);
		thread.start();
		Log.d("gifwidget", this + "() started");
	}
    
	private volatile boolean isStopped = false;
	private volatile boolean isPaused  = false;
	private final Thread thread;
	
	public void finish() {
		Log.d("gifwidget", this + ".finish()");
		isStopped = true;
		synchronized (signaller) {
			signaller.notifyAll();
		}
		
		// The interrupt wakes a sleep between frames or a pending futureAnimation.get();
		// interrupted during get(), the thread takes the failure path and calls showError.
		thread.interrupt();
		try {
			thread.join();
		} catch(InterruptedException e) {
		}
		Log.d("gifwidget", this + ".finish() exit");
	}
	
    public void pause() {
    	Log.d("gifwidget", this + ".pause");
        isPaused = true;
        synchronized (signaller) {
        	signaller.notifyAll();
		}
    }

    public void resume() {
    	Log.d("gifwidget", this + ".resume()");
        isPaused = false;
        synchronized (signaller) {
        	signaller.notifyAll();
		}
        Log.d("gifwidget", this + ".resume() finish");
    }
    
    /**
     * Index of the next frame to show; it is kept across pauses and reset to 0 after the last
     * frame, e.g. with 3 frames it runs 0, 1, 2, 0.
     */
    private int frame = 0;
    private final Object signaller = new Object();
    private final Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
            Log.d("gifwidget", this + ".run() beginning decode");
            DecodedAnimation animation;
            try {
            	animation = futureAnimation.get();
            	if (animation == null) {
					throw new RuntimeException("got null animation");
				}
			} catch (Exception e) {
	            Log.d("gifwidget", this + ".run() decode FAILED", e);
	            isStopped = true;
				animator.showError(e);
				return;
			}
            Log.d("gifwidget", this + ".run() finished decode");
            animator.setAnimation(animation);
            
            int runCount = 0;

            while (!isStopped) {
                while (!isPaused && !isStopped) {
                	// Logs once every 1000 shown frames, at counts 0, 1000, 2000 and so on.
                	if (runCount % 1000 == 0) {
						Log.d("gifwidget", "" + this + " running");
					}
                    // show the frame
                    animator.showFrame(frame);

                    // now sleep
                    try {
                        // An interrupt cuts the sleep short; the frame still advances, and the
                        // flags are checked before the next one is shown.
                        int duration = animation.frameDelays[frame];
                        Thread.sleep(duration);
                    } catch (InterruptedException e) {

                    }

                    // move along
                    frame++;
                    runCount++;

                    // maybe start from beginning again
                    if (frame >= animation.frameCount) {
                        frame = 0;
                    }
                }

                // we're paused, wait until we're released.
                if (isPaused && !isStopped) {
                	Log.d("gifwidget", this + "animator paused");
                	synchronized (signaller) {
                		try {
                			Log.d("gifwidget", this + ".run() entering wait");
                			// Woken by pause(), resume() or finish(). The outer loop re-checks
                			// both flags afterwards. Checked again under the lock, so a resume()
                			// since the check above is not missed.
                			if (isPaused && !isStopped) {
                				signaller.wait();
                			}
						} catch (InterruptedException e) {

						}
					}
                    Log.d("gifwidget", this + "animator unpaused");
                }
            }
            animator.recycle();
            Log.d("gifwidget", this + " exiting thread");
		}
	};
}
