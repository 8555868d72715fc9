program Sum;

{$APPTYPE CONSOLE}

var
  A, B: Integer;

begin
  Read(A, B);
  WriteLn(A + B);
end.
