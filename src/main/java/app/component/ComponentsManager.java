/*
 * Sends an action and argument string to a service component chosen by serviceName and returns the
 * result as a JSON-like string. On a cache miss, exec instantiates serviceName by reflection,
 * calls init with the stored context and callback, then caches it, while register puts a ready
 * instance under any key.
 */
package app.component;

import android.content.Context;

import app.ComponentCallback;

import app.common.log.AppLogger;

import java.util.concurrent.ConcurrentHashMap;

public class ComponentsManager {
    private ConcurrentHashMap<String, ServiceComponent> components = new ConcurrentHashMap<String, ServiceComponent>();
    private Context context;
    private ComponentCallback callback;

    public ComponentsManager(Context context,ComponentCallback callback) {
        this.context = context;
        this.callback = callback ;
    }

    public String exec(String serviceName, String action, String args) {
        AppLogger.info("ComponentsManager","exec begin, serviceName and aciton is "+serviceName+" , "+action+" , args is "+args);
        ServiceComponent component = this.components.get(serviceName);
        if (component == null) {
            // serviceName needs a public no-argument constructor; the instance is cached only
            // after init succeeds, so a failed init is retried on the next call.
            try {
                component = (ServiceComponent) Class.forName(serviceName).newInstance();
                component.init(context,callback);
                this.components.put(serviceName, component);
            } catch (Exception e) {
                AppLogger.error("ComponentsManager","exec fail",e);
                return new ExecResult("Error", "Error").toJson();
            }
        }
        ExecResult execResult = component.invoke(action, args);
        String result;
        if(execResult!=null){
            result = execResult.toJson() ;
        }else{
            // A null ExecResult from the component counts as success.
            result = "{ code: 'OK', message: 'OK' }" ;
        }
        AppLogger.info("ComponentsManager","exec end, result is "+result);
        return result;
    }

    public void register(String clsName,ServiceComponent component){
        components.put(clsName,component);
    }
}
