package net.jallanor.util.scene.runstate;

/**
 * One tick of a scene's current behaviour, run by the SceneManager thread through
 * BaseScene.onRun. A scene changes behaviour with setRunState.
 */
public interface RunState {
	void onRun();
}
