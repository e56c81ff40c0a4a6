/*
 * Turns drawable resources into bitmaps and drawables, and loads images into ImageViews with
 * Glide. The round loaders fall back to a placeholder or error drawable when the source is null,
 * empty or below 1. They defer sizing until the view has a width, then load a circle-cropped
 * square. plusBackground draws a bitmap over a background on an opaque canvas.
 */
package com.solritec.smartnote.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.support.annotation.DrawableRes
import android.support.v4.graphics.drawable.RoundedBitmapDrawable
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.support.v7.content.res.AppCompatResources
import android.widget.ImageView
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.solritec.smartnote.R

object ImageUtils {
}

/**
 * 获取指定宽高的位图
 */
fun Context.getScaledBitmap(@DrawableRes drawableRes: Int, width: Int, height: Int): Bitmap? {
    // The result of getDrawable can be null, and null fails both type checks, so this function
    // returns null.
    val drawable = AppCompatResources.getDrawable(this, drawableRes)
    return if (drawable is BitmapDrawable) {
        Bitmap.createScaledBitmap(drawable.bitmap, width, height, true)
    } else if (drawable is Drawable) {
        // Non-bitmap drawables, such as vectors, are rasterized at their intrinsic size first and
        // then scaled to the requested width and height.
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        drawable.draw(Canvas(bitmap))
        Bitmap.createScaledBitmap(bitmap, width, height, true)
    } else null
}

/**
 * 获取圆角drawable
 */
fun Context.getRoundedDrawable(@DrawableRes drawableRes: Int): RoundedBitmapDrawable? {
    val drawable = AppCompatResources.getDrawable(this, drawableRes)
    return if (drawable is BitmapDrawable) {
        // A bitmap drawable's own bitmap is wrapped directly. Other drawables are rasterized at
        // intrinsic size below.
        RoundedBitmapDrawableFactory.create(resources, drawable.bitmap)
    } else if (drawable is Drawable) {
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        drawable.draw(Canvas(bitmap))
        RoundedBitmapDrawableFactory.create(resources, bitmap)
    } else null
}

fun RequestManager.loadRoundedImage(imageView: ImageView, imageUri: String?, percent: Float, @DrawableRes placeholderRes: Int) {
    // The rounded placeholder is the image itself when the URI is null or empty, not a loading
    // placeholder.
    val roundedDrawable = imageView.context.getRoundedDrawable(placeholderRes)
    val request = if (imageUri.isNullOrEmpty()) load(roundedDrawable) else load(imageUri)
    val options = RequestOptions().circleCrop()//圆形
            .diskCacheStrategy(DiskCacheStrategy.ALL)
    // post() runs after layout, so imageView.width is measured rather than 0. For width 200 and
    // percent 0.5, the override is 100×100.
    imageView.post {
        // The height is derived from the width too, so the requested size is always square.
        options.override((imageView.width * percent).toInt(), (imageView.width * percent).toInt())
        request.apply(options).into(imageView)
    }
}

fun RequestManager.loadRoundedImage2(imageView: ImageView, imageUri: String?, percent: Float) {
    // A null or empty URI loads the error drawable. img_loading shows while a real URI is still
    // loading.
    val request = if (imageUri.isNullOrEmpty()) load(R.drawable.img_load_error) else load(imageUri)
    val options = RequestOptions().circleCrop()//圆形
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.img_loading)
    imageView.post {
        options.override((imageView.width * percent).toInt(), (imageView.width * percent).toInt())
        request.apply(options).into(imageView)
    }
}

fun RequestManager.loadRoundedImage(imageView: ImageView, @DrawableRes imageRes: Int?, percent: Float, @DrawableRes placeholderRes: Int) {
    val roundedDrawable = imageView.context.getRoundedDrawable(placeholderRes)
    // Resource ids below 1 are treated as missing, the same as null.
    val request = if (imageRes == null || imageRes < 1) load(roundedDrawable) else load(imageRes)
    val options = RequestOptions().circleCrop()//圆形
            .diskCacheStrategy(DiskCacheStrategy.ALL)
    imageView.post {
        options.override((imageView.width * percent).toInt(), (imageView.width * percent).toInt())
        request.apply(options).into(imageView)
    }
}

fun RequestManager.loadImage(imageView: ImageView, @DrawableRes imageRes: Int?) {
    // takeIf keeps ids of 1 or more; null or anything smaller falls back to the error drawable.
    val request = load(imageRes.takeIf { it != null && it >= 1 } ?: R.drawable.img_load_error)
    val options = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.img_loading)
    imageView.post {
        request.apply(options).into(imageView)
    }
}

/**
 * Loads the image at its normal size, with no override, unlike the rounded loaders.
 */
fun RequestManager.loadImage(imageView: ImageView, imageUri: String?) {
    val request = if (imageUri.isNullOrEmpty()) load(R.drawable.img_load_error) else load(imageUri)
    val options = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.img_loading)
    imageView.post {
        request.apply(options).into(imageView)
    }
}

fun Bitmap.plusBackground(background: Bitmap): Bitmap {
    // The result takes this bitmap's size. RGB_565 has no alpha, so transparent areas of this
    // bitmap show the background instead. A larger background is clipped at the right and bottom.
    val result = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.RGB_565)
    val canvas = Canvas(result)
    // Drawing order matters: the background goes first so this bitmap lands on top.
    canvas.drawBitmap(background, 0F, 0F, null)
    canvas.drawBitmap(this, 0F, 0F, null)
    return result
}
