extern int __VERIFIER_nondet_int();
int main()
{
	int x;
	int y;
	x = __VERIFIER_nondet_int();
	y = 0;
	if (x > 2) return 0;
	while (x > 0) {
		x = x - 1;
		y = y + 1;
	}
	return 0;
}
