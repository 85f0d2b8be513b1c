/*
 * Draws one textured rectangle centred on the current origin, sized to fit the bitmap's aspect
 * ratio inside width by height. init must run first to point the GL vertex and texture-coordinate
 * arrays at this panel's buffers. onDrawFrame then translates by o plus offset, binds the texture
 * or 0, and draws a four-vertex strip. The translation is applied to the current matrix without
 * saving it, so it accumulates unless the caller saves and restores the matrix.
 */
package com.lanretix.auoneshopping.viewer;

import android.graphics.PointF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * テクスチャを張り付ける板ポリ相当 描画だけではなく、位置の保持も行う
 * 
 */
public class ViewPanel {

	/**
	 * Base position; the drawn position is this plus offset.
	 */
	PointF o = new PointF();

	PointF offset = new PointF();

	float width, height;
	
	int bitmapWidth, bitmapHeight;

	private FloatBuffer polygonVertices;

	private FloatBuffer texCoords;

	/**
	 * Null means draw with texture 0, no texture bound.
	 */
	Integer texturId;

	public ViewPanel(float width, float height, int bitmapWidth, int bitmapHeight) {
		this.width = width;
		this.height = height;
		
		this.bitmapWidth = bitmapWidth;
		this.bitmapHeight = bitmapHeight;

		float drawWidth;
		float drawHeight;
		
		// Fits by aspect ratio. For an area of 480x800 (0.6) and a 512x512 bitmap (1.0), 0.6 is
		// less than 1, so the quad is 480x480 and pinned to the width; an 800x480 area takes the
		// other branch and gives 480x480 pinned to the height.
		if (width / height < this.bitmapWidth / (float)this.bitmapHeight) {
			drawWidth = width;
			drawHeight = width * this.bitmapHeight / this.bitmapWidth;
		} else {
			drawWidth = height * this.bitmapWidth / this.bitmapHeight;
			drawHeight = height;
		}
		
		float polygonFar = 0f;

		// The corners run top-left, top-right, bottom-left, bottom-right, the order a triangle
		// strip needs for two triangles.
		float[] arr = {
				-drawWidth / 2,  drawHeight / 2, polygonFar,
				drawWidth / 2,  drawHeight / 2, polygonFar,
				-drawWidth / 2, -drawHeight / 2, polygonFar,
				drawWidth / 2, -drawHeight / 2, polygonFar };

		polygonVertices = makeFloatBuffer(arr);

		// Each (s,t) pair belongs to the vertex at the same position in arr.
		float[] coords = { 0, 1, 1, 1, 0, 0, 1, 0 };

		texCoords = makeFloatBuffer(coords);
	}

	private FloatBuffer makeFloatBuffer(float[] arr) {
		// A direct buffer of 4 bytes per float in native order lets GL read it; position is reset
		// to 0 so reading starts at the first value.
		ByteBuffer bb = ByteBuffer.allocateDirect(arr.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer fb = bb.asFloatBuffer();
		fb.put(arr);
		fb.position(0);
		return fb;
	}

	public void onDrawFrame(GL10 gl) {
		gl.glTranslatef(o.x + offset.x, o.y + offset.y, 0);
		if (texturId != null) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texturId);
		} else {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
		}
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	public void init(GL10 gl) {
		// Shared client-array state: another panel calling init afterwards would replace these
		// pointers.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, polygonVertices);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}

	public void setTexturId(Integer texturId) {
		this.texturId = texturId;
	}

	public void setOffset(float x, float y) {
		offset = new PointF(x, y);
	}
	
}
