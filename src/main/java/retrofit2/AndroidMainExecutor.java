/*
 * Runs each submitted Runnable through a target chosen by classId: a Handler, the main-thread
 * handler of a WorkManagerTaskExecutor, an ExecutorService, a zzjc or a zaq. The two-argument
 * constructor takes any object, and execute later casts it by classId, so the id and the object's
 * type must match. The one-argument constructor builds a main-looper target itself.
 */
package retrofit2;

import android.os.Handler;
import android.os.Looper;

import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.android.gms.common.util.concurrent.zza;
import com.google.android.gms.internal.base.zaq;
import com.google.android.gms.measurement.internal.zzjc;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public final class AndroidMainExecutor implements Executor {
      public final int classId;
    public final  Object handler;


      public AndroidMainExecutor(int classId,Object object) {
          this.classId = classId;
          this.handler =object;

      }

    public AndroidMainExecutor(int classId) {
          this.classId = classId;
          // Only classId 4 gets a zaq on the main looper; any other id gets a Handler on the main
          // looper.
          switch (classId){
              case 4:   handler = new zaq(Looper.getMainLooper(),
                      4, false);
                  Looper.getMainLooper();
                  break;
              default: handler= new Handler(Looper.getMainLooper()) ;
                  break;
          }
      }

    @Override public void execute(Runnable r) {
        switch (classId){
            case 0:((Handler)this.handler).post(r);
                break;
            case 1:
                 ((WorkManagerTaskExecutor)this.handler).mMainThreadHandler.post(r);
                break;
            case 2:
                // The Runnable is wrapped in a zza before the ExecutorService receives it.
                zza task = new zza(r,1);
                ((ExecutorService)handler).execute(task);
                break;
            case 3:
                ((zzjc) handler).zzl().zzb(r);
                break;
            // Any classId outside 0 to 3, such as 4, treats the held object as a zaq.
            default:
                ((zaq) handler).post(r);
                break;

        }
    }
  }
