import com.ia.api.CardInfo;
import com.ia.api.VerifyPayment;

/**
 * A merchant's program. Arguments: gateway URL, merchant key, salt, transaction id, card BIN.
 * It verifies the payment, asks what the card's BIN tells, and prints each returned map.
 */
public class MerchantExample {

    public static void main(String[] args) {
        String url = args[0];
        String key = args[1];
        String salt = args[2];

        VerifyPayment verify = new VerifyPayment(key, "verify_payment", args[3], salt, url);
        System.out.println("verify_payment: " + verify.runApi());

        CardInfo card = new CardInfo(key, "check_isDomestic", args[4], salt, url);
        System.out.println("check_isDomestic: " + card.runApi());
    }
}
