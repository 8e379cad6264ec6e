package app.store;

/**
 * A plain holder of defaults. secondNumber and sixthNumber start at -1 and ninthText at null,
 * while the other numbers start at 0 and the other texts at "".
 */
public class StoreConfig {
    public String firstText = "";
    public String secondText = "";
    public String thirdText = "";
    public String fourthText = "";
    public String fifthText = "";
    public String sixthText = "";
    public String seventhText = "";
    public String eighthText = "";
    public boolean firstFlag = false;
    public boolean secondFlag = false;
    public int firstNumber = 0;
    public boolean thirdFlag = false;
    public int secondNumber = -1;
    public int thirdNumber = 0;
    public boolean fourthFlag = false;
    public int fourthNumber = 0;
    public int fifthNumber = 0;
    public boolean fifthFlag = false;
    public int sixthNumber = -1;
    public String ninthText = null;
}
