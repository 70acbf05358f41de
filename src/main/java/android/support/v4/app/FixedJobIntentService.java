package android.support.v4.app;

/**
 * JobIntentService whose queue read survives a SecurityException (thrown on some Android O
 * devices when a finished job's work is dequeued). Placed in this package to override the
 * package-private dequeueWork(); null ends the processing as an empty queue does.
 */
public abstract class FixedJobIntentService extends JobIntentService {

    @Override
    GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        } catch (SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }
}
