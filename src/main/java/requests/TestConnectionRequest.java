package requests;

public class TestConnectionRequest {
    public String ConsoleIdentifier;
}
