/*
 * Keeps the saved label list in memory and in SharedPreferences as one JSON array, which is loaded
 * once in the constructor. Each change made through updateEntity, addEntity or deleteById rewrites
 * the whole array through commit. cloneList gives the UI page items built from clones of each
 * saved entity. The pair entity/reserved lets a page compare its edits with what was saved.
 */
package com.elnofen.project;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elnofen.project.base.IBJGlobal;
import com.elnofen.project.bean.MainModelEntity;
import com.elnofen.project.bean.ModelEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地保存的标签列表，存于SharedPreferences "appData" 的 "mainModelData"（JSON）。
 * 保存的是副本：界面上的标签被修改后，与保存的副本比较即知是否已保存。
 */
public class SavedEntityMng {
    private final SharedPreferences sp;
    private final List<ModelEntity> saved;

    public SavedEntityMng(Context context) {
        sp = context.getSharedPreferences(IBJGlobal.SP_NAME, Context.MODE_PRIVATE);
        // A missing key reads as "[]", which gives an empty list; stored JSON null makes Gson
        // return null, which the next line turns into an empty list.
        List<ModelEntity> list = new Gson().fromJson(sp.getString(IBJGlobal.KEY_MAIN_MODEL_DATA, "[]"),
                new TypeToken<List<ModelEntity>>() {
                }.getType());
        saved = list == null ? new ArrayList<ModelEntity>() : list;
    }

    /**
     * 页面列表：第0页是固定的纯白30x12标签，其后是保存的标签（副本）
     */
    public List<MainModelEntity> cloneList() {
        List<MainModelEntity> list = new ArrayList<>();
        MainModelEntity white = new MainModelEntity();
        white.entity.setItemName("纯白");
        white.entity.setItemSize("30x12");
        white.entity.setItemContent("");
        white.entity.setItemGravity("1");
        white.entity.setItemFontSize(24);
        // reserved is cloned after the fields are set, so the white page starts equal to its own
        // baseline.
        white.reserved = white.entity.clone();
        list.add(white);
        for (ModelEntity entity : saved) {
            MainModelEntity item = new MainModelEntity();
            item.entity = entity.clone();
            item.reserved = entity.clone();
            list.add(item);
        }
        return list;
    }

    /**
     * 保存的标签，未保存时为null；改动它之后调用commit()
     */
    public ModelEntity findById(long id) {
        for (ModelEntity entity : saved) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }

    /**
     * 已保存且与保存的内容一致
     */
    public boolean inSaved(MainModelEntity item) {
        ModelEntity entity = findById(item.entity.getId());
        // An item whose content is null never counts as saved, even when its id is found.
        return entity != null && item.entity.getItemContent() != null && entity.Equals(item.entity);
    }

    public void updateEntity(ModelEntity entity) {
        for (int i = 0; i < saved.size(); i++) {
            if (saved.get(i).getId() == entity.getId()) {
                // The loop goes on after a match, so every entry with this id is replaced. A
                // caller's object that is not the list element itself is stored as a clone. commit
                // runs even when no id matched.
                saved.set(i, entity == saved.get(i) ? entity : entity.clone());
            }
        }
        commit();
    }

    public void addEntity(MainModelEntity item) {
        ModelEntity entity = item.entity.clone();
        // An id that is already saved replaces the entry in place instead of being added twice.
        if (findById(entity.getId()) != null) {
            updateEntity(entity);
            return;
        }
        saved.add(entity);
        commit();
    }

    public void deleteById(long id) {
        ModelEntity entity = findById(id);
        if (entity != null) {
            // Nothing is written when the id is not saved.
            saved.remove(entity);
            commit();
        }
    }

    public void commit() {
        // SharedPreferences.Editor.commit writes synchronously and blocks the calling thread until
        // the disk write ends; the whole list is serialized on each call.
        sp.edit().putString(IBJGlobal.KEY_MAIN_MODEL_DATA, new Gson().toJson(saved)).commit();
    }
}
