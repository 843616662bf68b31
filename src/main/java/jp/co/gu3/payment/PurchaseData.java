/*
 * Purchase fields, with Base64 JSON receipt, sent to native code.
 */
package jp.co.gu3.payment;

public class PurchaseData
{
	public String orderId;
	public String productId;
	public String signature;
	public String data;
}
