/*
 * Callback that passes one string, named as a package name, to a listener.
 */
package app.callback;

public interface ResultListener {

    public void onResult(String whatsappPackageName);
}
