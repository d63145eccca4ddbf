namespace Sample
{
    public static class Greeter
    {
        public static string Hello(string name) { return "Hello, " + name + "!"; }

        public static int Length(string text) { return text.Length; }

        public static string Fail(string message) { throw new System.InvalidOperationException(message); }
    }
}
