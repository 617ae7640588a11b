/*
 * Stand-in: the device's service start, as Robolectric shadow of ContextImpl. An implicit service
 * intent is allowed as Android allows it for an app targeting below SDK 21, and the system agent's
 * action (android.system.agent) reaches the system agent stand-in. Everything else stays as
 * Robolectric has it.
 */
package stubs;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceStartShadow extends ShadowContextImpl {

    @Override
    @Implementation
    protected ComponentName startService(Intent service) {
        if (SystemAgent.ACTION.equals(service.getAction())) {
            // Handled before startService returns, unlike Android, which delivers the start to the
            // service asynchronously.
            SystemAgent.handle(service.getStringExtra("para"));
            return new ComponentName("android", SystemAgent.class.getName());
        }
        return super.startService(service);
    }

    @Override
    @Implementation
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
            super.validateServiceIntent(service);
        }
    }
}
