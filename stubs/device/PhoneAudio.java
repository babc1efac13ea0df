/*
 * STAND-IN for the phone's audio effect framework (a device part, not rebuilt here): a Robolectric
 * shadow that answers whether an effect holds control of its audio session. Robolectric's own
 * AudioEffect never grants control; this phone grants it to every session, except the global mix
 * (session 0) while refuseGlobal is set, as phones that keep the global mix to themselves do.
 * setRefuseGlobal changes that and tells each global-mix effect, as the phone's native layer does.
 * Its effects are Equalizers (Robolectric's own Equalizer defaults); the launcher and the tests
 * install it with @Config(shadows = {PhoneAudio.class, PhoneAudio.Equalizer.class}).
 */
package device;

import android.media.audiofx.AudioEffect;
import android.os.Parcel;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowEqualizer;

@Implements(AudioEffect.class)
public class PhoneAudio extends ShadowEqualizer {

    /** Whether this phone keeps the global mix from apps' effects. */
    public static volatile boolean refuseGlobal;

    @Implementation
    protected boolean native_hasControl() {
        return !(refuseGlobal && getAudioSession() == 0);
    }

    /** Grants or takes back the global mix; each global-mix effect hears of it through its control listener. */
    public static void setRefuseGlobal(boolean refuse) {
        if (refuseGlobal == refuse) return;
        refuseGlobal = refuse;
        for (AudioEffect e : getAudioEffects()) {
            if (((PhoneAudio) Shadow.extract(e)).getAudioSession() != 0) continue;
            // The same call the native layer makes: it queues the event on the effect's handler.
            ReflectionHelpers.callStaticMethod(AudioEffect.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(e)),
                    ClassParameter.from(int.class, AudioEffect.NATIVE_EVENT_CONTROL_STATUS),
                    ClassParameter.from(int.class, refuse ? 0 : 1),
                    ClassParameter.from(int.class, 0),
                    ClassParameter.from(Object.class, null));
        }
    }

    /** This phone's Equalizer: Robolectric's five bands, centred as below, each -15 to +15 dB. */
    private static final int[] CENTRES_MILLIHERTZ = {60_000, 230_000, 910_000, 3_600_000, 14_000_000};

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
        ByteBuffer p = param.duplicate().order(ByteOrder.nativeOrder());
        int what = p.getInt(0);
        if (what == android.media.audiofx.Equalizer.PARAM_LEVEL_RANGE) {
            return Optional.of(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
                    .putShort(0, (short) -1500).putShort(2, (short) 1500));
        }
        if (what == android.media.audiofx.Equalizer.PARAM_CENTER_FREQ && p.limit() >= 8) {
            int band = p.getInt(4);
            if (band >= 0 && band < CENTRES_MILLIHERTZ.length) {
                return Optional.of(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
                        .putInt(0, CENTRES_MILLIHERTZ[band]));
            }
        }
        return super.getDefaultParameter(param);
    }

    // Robolectric looks these up on this class only, so they are handed to its AudioEffect shadow.
    @Implementation
    protected int native_setup(Object self, String type, String uuid, int priority, int session, int deviceType,
            String deviceAddress, int[] id, Object[] desc, Parcel attributionSource, boolean probe) {
        return super.native_setup(self, type, uuid, priority, session, id, desc, null);
    }

    @Implementation
    @Override
    protected int native_setEnabled(boolean enabled) {
        return super.native_setEnabled(enabled);
    }

    @Implementation
    @Override
    protected boolean native_getEnabled() {
        return super.native_getEnabled();
    }

    @Implementation
    @Override
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        return super.native_setParameter(psize, param, vsize, value);
    }

    @Implementation
    @Override
    protected int native_getParameter(int psize, byte[] param, int vsize, byte[] value) {
        return super.native_getParameter(psize, param, vsize, value);
    }

    @Implementation
    @Override
    protected void native_release() {
        super.native_release();
    }

    /** An Equalizer's shadow must be a PhoneAudio too, so its control is answered above. */
    @Implements(android.media.audiofx.Equalizer.class)
    public static class Equalizer extends PhoneAudio {
    }
}
