/*
 * Writes one local field change to the realtime database, choosing the write by the change type.
 * Finalise changes set only the visibility and locked children. Asset changes touch the field's
 * updated child and one asset node. Any other change replaces the whole field node with its map.
 */
package com.evnerel.nuftechforms.model;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.evnerel.nuftechforms.FirebaseHelper;
import com.evnerel.nuftechforms.model.network.FieldAssetChangeEventArgs;
import com.evnerel.nuftechforms.model.network.FieldChangeEventArgs;
import com.evnerel.nuftechforms.model.network.FieldFinaliseEventArgs;
import com.evnerel.nuftechforms.model.network.FirebaseDbPaths;

import java.util.HashMap;

public class FirebaseField {

    public void update(String taskId, FieldChangeEventArgs args) {
        FirebaseDatabase db = FirebaseHelper.getDatabase();
        String fieldPath = FirebaseDbPaths.taskField(taskId, args.getCollectionId(), args.getItemId(), args.getFieldId());
        if (args instanceof FieldFinaliseEventArgs) {
            FlowVisibility visibility = ((FieldFinaliseEventArgs) args).getVisibility();
            // VISIBLE is never written, so an existing visibility value is left as it is in that
            // case.
            if(visibility != FlowVisibility.VISIBLE) {
                db.getReference(fieldPath + "/visibility").setValue(visibility);
            }
            db.getReference(fieldPath + "/locked").setValue(true);

        } else if (args instanceof FieldAssetChangeEventArgs) {
            db.getReference(fieldPath + "/updated").setValue(args.asFirebaseMap().get("updated"));

            String collectionId = args.getCollectionId();
            String itemId = args.getItemId();
            String fieldId = args.getFieldId();
            FieldAssetChangeEventArgs changeAssetMsg = ((FieldAssetChangeEventArgs)args);
            // The asset node is addressed by the asset's key, so each asset is set or removed on
            // its own without touching its siblings.
            DatabaseReference ref = db.getReference(FirebaseDbPaths.taskFieldAsset(taskId, collectionId, itemId, fieldId, changeAssetMsg.getAsset().getKey()));

            if (changeAssetMsg.getOperation() == UpdateOperation.REMOVE) {
                ref.removeValue();
            } else {
                ref.setValue(args.asFirebaseMap());
            }
        } else {
            HashMap<String, Object> data = args.asFirebaseMap();
            // setValue replaces the node, so children not in the map are removed.
            db.getReference(fieldPath).setValue(data);
        }
    }
}
