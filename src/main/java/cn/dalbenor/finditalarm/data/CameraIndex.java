/*
 * Names which camera, front or back, an operation should use.
 */
package cn.dalbenor.finditalarm.data;

public enum CameraIndex {
	FrontCamera,
	BackCamera
}
