/*
 * Single-method callback that receives a sender and the ECR3DialogEventArgs of a dialog.
 */
package lv.welronor.ecremv.lib.ecr3;

public interface ECR3DialogEvent {

    void OnDialog(Object sender, final ECR3DialogEventArgs args);
}
