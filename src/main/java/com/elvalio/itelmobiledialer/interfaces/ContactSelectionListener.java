package com.elvalio.itelmobiledialer.interfaces;

import com.elvalio.itelmobiledialer.model.Contact;

import java.util.ArrayList;

/**
 * The host of a contact picker list: it keeps the picked contacts, so the list asks it which rows
 * are ticked and tells it of each tick and untick.
 */
public interface ContactSelectionListener {

    ArrayList<Contact> getSelectedContacts();

    void addContact(Contact contact);

    void removeContact(Contact contact);
}
