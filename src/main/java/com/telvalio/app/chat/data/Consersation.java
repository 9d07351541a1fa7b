/*
 * Holds a conversation's messages in a list created empty at construction; the getter hands back
 * that same mutable list.
 */
package com.telvalio.app.chat.data;

import com.telvalio.app.model.Messages;

import java.util.ArrayList;

public class Consersation {

    private ArrayList<Messages> listMessageData;

    public Consersation(){
        listMessageData = new ArrayList<Messages>();
    }

    public ArrayList<Messages> getListMessageData() {
        return listMessageData;
    }
}
