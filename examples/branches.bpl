procedure main()
{
  var x, y: int;
  while (x > 0 && y > 0)
  {
    if (y > 5) {
      x := x - 1;
    } else {
      x := x - 2;
    }
  }
}
