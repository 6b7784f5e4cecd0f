/*
 * Finds a platform-specific Integrator by reflection and returns a new instance of it. It returns
 * null, silently, when no such class exists, and returns null with a logged warning when the class
 * can't be instantiated, so callers must check for null.
 */
package org.welrano.common.os;

import org.welrano.common.log.Debug;
import org.welrano.common.utils.Platform;
import org.welrano.common.utils.PlatformType;

public class Integration
{
    public static Integrator getIntegrator()
    {
        String packageName = Integration.class.getPackage().getName();
        PlatformType platform = Platform.getPlatform();
        // A constant named FOO gives org.welrano.common.os.foo.IntegratorImpl.
        packageName += "." + platform.name().toLowerCase();
        String fullClassName = packageName + ".IntegratorImpl";
        try
        {
            Class<?> integratorClass = Class.forName(fullClassName);
            // The class needs an accessible no-argument constructor.
            return (Integrator) integratorClass.newInstance();
        }
        catch (ClassNotFoundException e)
        {
            // if no special integrator is available we don't mind
        } catch (InstantiationException e)
        {
            Debug.warn(e);
        } catch (IllegalAccessException e)
        {
            Debug.warn(e);
        }
        return null;
    }
}
