/*
 * Empty subclass of StorageSourceSheet; StorageSourceSheet.show creates this type.
 */
package app.actions;

public class StorageSourceDialog extends StorageSourceSheet {

}
