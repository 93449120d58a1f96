package net.jallanor.util.startup;

/**
 * How a step reports: ok = agreed (the next step is shown), ng = refused; hide / show hide the
 * current step and show it again.
 */
public interface BaseAgreeResultInterface {
    void ok();

    void ng();

    void show();

    void hide();
}
