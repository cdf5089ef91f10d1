/*
 * Holds gift metadata from the server. Gift writes it to the meta column as Gson JSON without
 * statusCode, and reads it back to fill its texts and links.
 */
package com.htc.pitroad.gift.model;

import com.htc.cs.pconn.GiftDateResponseMsg;

/**
 * Gift metadata as returned by the gift server; stored as JSON in the {@code meta} column.
 */
public class Metadata {
    /**
     * Left out of the stored JSON, so a reloaded Metadata has 0 here.
     */
    public int statusCode;
    public int dateResult;
    public String activate;
    public String waiting;
    public String publish;
    public String  official_link;
    public String  result_link;
    public String  shared_img_link;
    public String  tos_link;

    @Override
    public String toString() {
        return "Metadata{" +
                "statusCode=" + statusCode +
                ", dateResult=" + dateResult +
                ", activate='" + activate + '\'' +
                ", waiting='" + waiting + '\'' +
                ", publish='" + publish + '\'' +
                ", official_link='" + official_link + '\'' +
                ", result_link='" + result_link + '\'' +
                ", shared_img_link='" + shared_img_link + '\'' +
                ", tos_link='" + tos_link + '\'' +
                '}';
    }

    /**
     * Copies only statusCode, dateResult and the three texts; the link fields keep their current
     * values.
     */
    public void read(GiftDateResponseMsg resp){
        this.statusCode=resp.statusCode;
        this.dateResult=resp.dateResult;
        this.activate=resp.activate;
        this.waiting=resp.waiting;
        this.publish=resp.publish;
    }

}
