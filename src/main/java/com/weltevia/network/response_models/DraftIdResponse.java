/*
 * Response model whose data object carries one integer id, held in the nested DraftId class.
 */
package com.weltevia.network.response_models;

import com.google.gson.annotations.SerializedName;

public class DraftIdResponse {

    /**
     * Read from the JSON key data, not draftId.
     */
    @SerializedName("data")
    DraftId draftId;

    public DraftIdResponse(DraftId draftId) {
        this.draftId = draftId;
    }

    public DraftId getDraftId() {
        return draftId;
    }

    public void setDraftId(DraftId draftId) {
        this.draftId = draftId;
    }

    @Override
    public String
    toString() {
        return "DraftIdResponse{" +
                "draftId=" + draftId +
                '}';
    }

    /**
     * DraftId is a non-static inner class, so creating one in code needs an enclosing
     * DraftIdResponse instance, as in outer.new DraftId(5).
     */
    public class DraftId {

        int id;

        public DraftId(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        @Override
        public String
        toString() {
            return "DraftId{" +
                    "id=" + id +
                    '}';
        }
    }

}
