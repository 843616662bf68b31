/*
 * Holder for the order and product IDs that go to the native success callback.
 */
package jp.co.gu3.gacct;

/**
 * VerifySender が検証結果として渡す値を格納
 *
 */
public class VerifyData {
    public String orderId;
    public String productId;
}
