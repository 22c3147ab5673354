/*
 * Bridges calls from a Unity game to Android. It finds the running Unity activity once by
 * reflection and caches it. That activity is then used to read the launch intent's URI query
 * parameters and string extras, to store and read strings in SharedPreferences (optionally through
 * another package's context), and to open a URL with a view intent. The two intent readers return
 * an empty string whenever the lookup throws.
 */
package AndroidPackage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

public class Unity2Android {
	
    private Activity _unityActivity ;

    /**
     * Reads the static currentActivity field of UnityPlayer by reflection on first use and keeps
     * it. If the class or field is missing, the error is printed and null is returned, so a later
     * call tries again.
     */
    Activity getActivity() {
        if ( _unityActivity == null) {
            try {
                // get the activity
                Class<?> playerClass = Class.forName("com.unity3d.player.UnityPlayer");
                _unityActivity = (Activity) playerClass.getDeclaredField("currentActivity").get(playerClass);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }

        return _unityActivity;
    }
    
    public String getQueryParameter(String key){
        try {
            // Uri.getQueryParameter gives null for an absent key. Any failure along the chain,
            // such as an intent without data, becomes an empty string instead.
            return getActivity().getIntent().getData().getQueryParameter(key);
        } catch (Exception e) {
            return "";
        }
    }
    
    public String getStringExtra(String key){
        try {
            // An absent extra yields null. An empty string comes back only when the lookup itself
            // throws.
            return getActivity().getIntent().getStringExtra(key);
        } catch (Exception e) {
            return "";
        }
    }
    
    /**
    本类中用到的context，都修改传递packageName，使用跨包sharedPreferences，通过跨包对象来获取
    packageName为null，则不跨包。
    有主为包名，则表示向该包存取。
    */
    
    /**

     context.getSharedPreferences

    存值：
    1、存值方法可以让传入一个package参数，为null则按旧的方式存；非空，则按新方式跨包存取数据
	
    **/
    public void save(String packageName, String spName, String key, String saveVal)
    {
        
        Context context = getActivity();		
    	try {
    		// With a package name, the prefs are opened through that package's context. If the
    		// package is not found, the error is printed and the activity's own context is kept,
    		// so the value is written locally.
    		if(packageName != null)
    			context = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
    	}
        catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
    	finally {
    		// Runs whether or not the package lookup failed. apply below commits asynchronously.
    		@SuppressLint("WrongConstant")
			SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_MULTI_PROCESS);
    		SharedPreferences.Editor editor = sp.edit();
    		editor.putString(key, saveVal);
    		editor.apply();
    	}
    }
    
    
    public String load(String packageName, String spName, String key, String defaultVal)
    {
        
        Context context = getActivity();		
    	try {
    		if(packageName != null)
    			context = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
    	}
        catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
    	finally {
    		
    		@SuppressLint("WrongConstant")
			SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_MULTI_PROCESS);
    		// Returning from finally means defaultVal comes back when the key is absent in
    		// whichever context was chosen.
    		return sp.getString(key, defaultVal);
    	}

    }
    
    public void startActivity(String url) {
		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(uri);
			// Launches only when some activity can handle the view intent, so a URL nothing can
			// open is ignored. Parse or launch errors are printed.
			if (intent.resolveActivity(this.getActivity().getPackageManager()) != null) {
				this.getActivity().startActivity(intent);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
}
