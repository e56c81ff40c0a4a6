/*
 * Carries one shared note (file and thumbnail locations, author avatar and nickname, skin,
 * description, times, like count and like state) between a cloud ShareInfo, a local Paper, Android
 * Parcels and Intent extras. Each source has its own constructor. The copy constructor and copy()
 * duplicate all fields onto another instance. Parcel writing and reading follow one fixed field
 * order, and setExtras and getExtras use matching key strings, so each pair must change together.
 */
package com.solritec.javalibrary.bean;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.solritec.smartnote.cloud.ShareConfig;
import com.solritec.smartnote.cloud.ShareInfo;
import com.solritec.smartnote.model.Paper;
import com.solritec.smartnote.model.PaperSkin;

public class SharedPaper implements Parcelable {
    public long id;
    public String ptsFileName;
    public String thumbFileName; // the path of PTS/thumbnail
    public String convertedText;
    public String avatarFileName; // 头像 uri
    public String nickName; // 昵称
    public int skinIndex; // ordinal of skin
    public String skinUrl; // string of uri
    public String description; // user description
    public long createTime;
    public long shareTime;
    public int likeCount;
    public int gender = 0; // 性别
    public boolean isLiked; // whether user liked this or not
    public static final String SHARED_DIRECTORY = "/sdcard/smartnote/";

    /**
     * Joins the directory, the id and the suffix with no separator, e.g. id 42 and suffix ".png"
     * give "/sdcard/smartnote/42.png".
     */
    public static String getPath(long account, long id, String suffix) {
        return SHARED_DIRECTORY + id + suffix;
    }

    public SharedPaper() {
    }

    /**
     * Builds from a local Paper. Only the file path, thumbnail, text, modify time (stored as
     * createTime) and skin index are set; id, author fields and counts keep their defaults.
     */
    public SharedPaper(Context context, Paper paper) {
        ptsFileName = paper.getFile(context).getAbsolutePath();
        thumbFileName = paper.getThumbPath();
        convertedText = paper.getConvertedText();
        createTime = paper.getModifyTime();
        skinIndex = paper.getSkinIndex();
    }

    /**
     * Copies the same fourteen fields as copy(); String fields are shared references.
     */
    public SharedPaper(SharedPaper obj) {
        ptsFileName = obj.ptsFileName;
        thumbFileName = obj.thumbFileName;
        avatarFileName = obj.avatarFileName;
        nickName = obj.nickName;
        skinIndex = obj.skinIndex;
        skinUrl = obj.skinUrl;
        description = obj.description;
        createTime = obj.createTime;
        shareTime = obj.shareTime;
        likeCount = obj.likeCount;
        id = obj.id;
        gender = obj.gender;
        isLiked = obj.isLiked;
        convertedText = obj.convertedText;
    }

    public SharedPaper(ShareInfo infoItem) {
        ptsFileName = infoItem.getPaper().getPaperUrl();
        thumbFileName = infoItem.getPaper().getPicUrl();
        avatarFileName = infoItem.getAuthor().getAvatar();
        nickName = infoItem.getAuthor().getNickname();
        description = infoItem.getShareContent();
        createTime = infoItem.getCreateTime();
        shareTime = infoItem.getLastModify();
        // A missing like count becomes 0 instead of failing on unboxing.
        likeCount = (infoItem.getLikeCount() != null) ? infoItem.getLikeCount().intValue() : 0;
        id = infoItem.getId();
        // The paper config is a JSON string parsed into ShareConfig; skinUrl is only set when
        // parsing yields an object.
        ShareConfig config = new Gson().fromJson(infoItem.getPaper().getPaperConfig(), ShareConfig.class);
        if (config != null) {
            skinUrl = config.getBackground();
        }
        // Maps the background URL back to a PaperSkin ordinal; with no match skinIndex stays 0,
        // and if several skins share the URL the last one wins.
        for (PaperSkin skin : PaperSkin.values()) if (skin.getImageUrl().equals(skinUrl)) skinIndex = skin.ordinal();
        gender = infoItem.getAuthor().getGender();
        isLiked = infoItem.getLike();
        convertedText = infoItem.getPaper().getPaperContent();
    }

    /**
     * Overwrites all fields in place, including id; the adapter's updateItem relies on this so its
     * list keeps the same object.
     */
    public void copy(SharedPaper obj) {
        ptsFileName = obj.ptsFileName;
        thumbFileName = obj.thumbFileName;
        avatarFileName = obj.avatarFileName;
        nickName = obj.nickName;
        skinIndex = obj.skinIndex;
        skinUrl = obj.skinUrl;
        description = obj.description;
        createTime = obj.createTime;
        shareTime = obj.shareTime;
        likeCount = obj.likeCount;
        id = obj.id;
        gender = obj.gender;
        isLiked = obj.isLiked;
        convertedText = obj.convertedText;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to one method must be
     * mirrored in the other, or values shift into the wrong fields.
     */
    protected SharedPaper(Parcel in) {
        id = in.readLong();
        ptsFileName = in.readString();
        thumbFileName = in.readString();
        avatarFileName = in.readString();
        nickName = in.readString();
        skinIndex = in.readInt();
        skinUrl = in.readString();
        description = in.readString();
        createTime = in.readLong();
        shareTime = in.readLong();
        likeCount = in.readInt();
        gender = in.readInt();
        // The boolean travels as an int: 1 means liked, and any other value means not liked.
        isLiked = (in.readInt() == 1) ? true : false;
        convertedText = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeLong(id);
        dest.writeString(ptsFileName);
        dest.writeString(thumbFileName);
        dest.writeString(avatarFileName);
        dest.writeString(nickName);
        dest.writeInt(skinIndex);
        dest.writeString(skinUrl);
        dest.writeString(description);
        dest.writeLong(createTime);
        dest.writeLong(shareTime);
        dest.writeInt(likeCount);
        dest.writeInt(gender);
        dest.writeInt(isLiked ? 1 : 0);
        dest.writeString(convertedText);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Android framework uses this to rebuild single instances and arrays when a SharedPaper is
     * read back from a Parcel.
     */
    public static final Creator<SharedPaper> CREATOR = new Creator<SharedPaper>() {
        @Override
        public SharedPaper createFromParcel(Parcel in) {
            return new SharedPaper(in);
        }

        @Override
        public SharedPaper[] newArray(int size) {
            return new SharedPaper[size];
        }
    };

    /**
     * Does nothing if either argument is null; each key string must match the one read in
     * getExtras.
     */
    public static void setExtras(Intent intent, SharedPaper obj) {
        if (intent == null || obj == null) {
            return;
        }
        intent.putExtra("ptsFileName", obj.ptsFileName);
        intent.putExtra("thumbFileName", obj.thumbFileName);
        intent.putExtra("skinIndex", obj.skinIndex);
        intent.putExtra("skinUrl", obj.skinUrl);
        intent.putExtra("description", obj.description);
        intent.putExtra("createTime", obj.createTime);
        intent.putExtra("shareTime", obj.shareTime);
        intent.putExtra("likeCount", obj.likeCount);
        intent.putExtra("id", obj.id);
        intent.putExtra("avatarFileName", obj.avatarFileName);
        intent.putExtra("nickName", obj.nickName);
        intent.putExtra("gender", obj.gender);
        intent.putExtra("isLiked", obj.isLiked);
        intent.putExtra("convertedText", obj.convertedText);
    }

    /**
     * Returns a fresh object. Absent extras become null strings, 0 numbers and false for isLiked,
     * so an intent that never went through setExtras yields an empty-valued instance rather than
     * null.
     */
    public static SharedPaper getExtras(Intent intent) {
        if (intent == null) {
            return null;
        }
        SharedPaper obj = new SharedPaper();
        obj.ptsFileName = intent.getStringExtra("ptsFileName");
        obj.thumbFileName = intent.getStringExtra("thumbFileName");
        obj.skinIndex = intent.getIntExtra("skinIndex", 0);
        obj.skinUrl = intent.getStringExtra("skinUrl");
        obj.description = intent.getStringExtra("description");
        obj.createTime = intent.getLongExtra("createTime", 0);
        obj.shareTime = intent.getLongExtra("shareTime", 0);
        obj.likeCount = intent.getIntExtra("likeCount", 0);
        obj.id = intent.getLongExtra("id", 0);
        obj.avatarFileName = intent.getStringExtra("avatarFileName");
        obj.nickName = intent.getStringExtra("nickName");
        obj.gender = intent.getIntExtra("gender", 0);
        obj.isLiked = intent.getBooleanExtra("isLiked", false);
        obj.convertedText = intent.getStringExtra("convertedText");
        return obj;
    }
}
