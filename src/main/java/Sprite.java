/**
 * In think, positions are split into cells 65536 wide.
 */
public class Sprite {
	//Posicao anterior
	public int		xantes;
	public int		yantes;
	//Rotacao anterior
	public int		angleantes;
	//Posicao atual
	public int		x1;
	public int		y1;
	//Velocidade em X e Y
	public int		velx;
	public int		vely;
	//Ultima velocidade em X diferente de zero
	public int		lastVelx;
	//Rotacao (0..4095)
	public int		angle;
	//Largura e altura
	public int		l;
	public int		h;
	//Apoiado no chao
	public boolean	bloqy;
	//Bateu a cabeca em algum lugar
	public boolean	bloqcima;
	//Sprite sobre a qual esta esta sprite
	public Sprite	trazer_dele;
	private int		carrega_trazer_dele;
	public int		lives;
	public int		timer;
	//Posicao inicial
	private int		ini_x;
	private int		ini_y;
	//Posicao de destino
	private int		tox;
	private int		toy;
	public int		delay;
	//Momento da ultima troca de direcao
	private int		tempo;
	//Lados solidos (1 esquerda, 2 direita, 8 baixo)
	public int		solid;
	public int		flags;
	public int		state;
	public int		stateTime;
	public int		data;
	public int		type;

	public void startCountdown() {
		// update counts stateTime down from 500 and then moves to state 22.
		state = 21;
		stateTime = 500;
	}

	public void resetState() {
		state = 0;
	}

	//Coloca a sprite para ir de um ponto a outro
	public void dispara_sprite(int flags, int pos_x, int pos_y, int tox, int toy, int ll, int hh, int solid, int speed, int delay) {
		dispare(pos_x, pos_y, ll, hh, 0);
		this.flags = flags;
		this.tox = tox;
		this.toy = toy;
		tempo = 0;
		this.delay = delay;
		this.solid = solid;
		// Shifting down 12 bits before squaring keeps the products inside int. Example:
		// differences of 3<<12 and 4<<12 give 3 and 4, sqrt(25<<12)>>12 = 5, so velx = speed*3/5.
		int diffx = tox - pos_x >> 12;
		int diffy = toy - pos_y >> 12;
		int dist = FixedMath.sqrt(diffx * diffx + diffy * diffy << 12) >> 12;
		velx = 0;
		vely = 0;
		// A zero distance leaves the sprite still and avoids division by zero.
		if(dist > 0) {
			velx = speed * diffx / dist;
			vely = speed * diffy / dist;
		}
	}

	//Carrega a sprite
	public void dispare(int pos_x, int pos_y, int ll, int hh, int lives) {
		// Passing -1 keeps the current lives.
		if(lives != -1)
			this.lives = lives;
		timer = 0;
		bloqy = false;
		bloqcima = false;
		// Type 3 starts out resting, 512 above the given position.
		if(type == 3) {
			bloqy = true;
			pos_y -= 512;
		}
		this.x1 = pos_x;
		this.y1 = pos_y;
		ini_x = pos_x;
		ini_y = pos_y;
		xantes = pos_x;
		yantes = pos_y;
		velx = 0;
		vely = 0;
		lastVelx = 0;
		stateTime = 0;
		l = ll;
		h = hh;
		trazer_dele = null;
		state = 0;
	}

	//Move uma plataforma entre a posicao inicial e o destino
	public void movePlatform(int dt, int bottom) {
		xantes = x1;
		yantes = y1;
		switch(state) {
			case -1: {
				// In state -1 the sprite falls. Gravity adds 1024000 per second, capped at 614400.
				// Each step moves at most 0x10000, and reaching bottom sets state -2.
				vely += 1024000 * dt / 1000;
				if(vely > 614400)
					vely = 614400;
				int k = vely * dt / 1000;
				if(k > 0x10000)
					k = 0x10000;
				y1 += k;
				if(y1 >= bottom) {
					state = -2;
					return;
				}
				break;
			}
			case 10:
				// State 10 is the countdown set by triggerFall. While it runs, it falls through to
				// case 0 and the platform keeps following its path.
				timer -= dt;
				if(timer <= 0) {
					state = -1;
					return;
				}
			case 0: {
				// After each reversal the platform waits delay time units before moving.
				if(((BaseGameCanvas) Main.instance).time - tempo < delay)
					return;
				int k = vely * dt / 1000;
				if(k > 0x10000)
					k = 0x10000;
				if(k < -0x10000)
					k = -0x10000;
				y1 += k;
				int m = velx * dt / 1000;
				if(m > 0x10000)
					m = 0x10000;
				if(m < -0x10000)
					m = -0x10000;
				x1 += m;
				// Clamping to the endpoints lets the equality test below detect arrival exactly.
				// Without it the platform would overshoot and never reverse.
				if(velx > 0) {
					int limit = max(ini_x, tox);
					if(x1 > limit)
						x1 = limit;
				} else if(velx < 0) {
					int limit = min(ini_x, tox);
					if(x1 < limit)
						x1 = limit;
				}
				if(vely > 0) {
					int limit = max(ini_y, toy);
					if(y1 > limit)
						y1 = limit;
				} else if(vely < 0) {
					int limit = min(ini_y, toy);
					if(y1 < limit)
						y1 = limit;
				}
				if(x1 == ini_x && y1 == ini_y || x1 == tox && y1 == toy) {
					tempo = ((BaseGameCanvas) Main.instance).time;
					velx = -velx;
					vely = -vely;
					return;
				}
				break;
			}
			default:
				break;
		}
	}

	//Move a sprite durante o jogo
	public void update(int dt) {
		// State 20 waits for respawn. During the last 1000 of the delay the sprite is held at the
		// target, and when the delay runs out normal updates resume.
		if(state == 20) {
			delay -= dt;
			if(delay < 1000) {
				x1 = tox;
				y1 = toy;
			}
			if(delay > 0)
				return;
			state = 0;
		}
		if(state == 21 && stateTime > 0) {
			stateTime -= dt;
			if(stateTime <= 0)
				state = 22;
		}
		if(timer > 0)
			timer -= dt;
		xantes = x1;
		yantes = y1;
		angleantes = angle;
		if(velx != 0)
			lastVelx = velx;
		// While riding another sprite, it follows that sprite at offset carrega_trazer_dele, which
		// grows with its own velx. Leaving the carrier's horizontal span drops the link.
		if(trazer_dele == null) {
			if(!bloqy) {
				vely += 1024000 * dt / 1000;
				if(vely > 614400)
					vely = 614400;
			} else
			if(bloqcima) {
				if(vely < 0)
					vely = 0;
			} else {
				vely = 0;
			}
			// Each step moves at most 0x10000 either way, whatever dt is.
			int k = vely * dt / 1000;
			if(k > 0x10000)
				k = 0x10000;
			if(k < -0x10000)
				k = -0x10000;
			y1 += k;
			int m = velx * dt / 1000;
			if(m > 0x10000)
				m = 0x10000;
			if(m < -0x10000)
				m = -0x10000;
			x1 += m;
		} else {
			carrega_trazer_dele += velx * dt / 1000;
			x1 = trazer_dele.x1 + carrega_trazer_dele;
			y1 = trazer_dele.y1 - h;
			if(x1 + l - 1 < trazer_dele.x1)
				trazer_dele = null;
			else
			if(x1 > trazer_dele.x1 + trazer_dele.l - 1)
				trazer_dele = null;
		}
		// Both branches give 0x4000, so type does not change the spin.
		int spin = 0x4000;
		if(type != 0)
			spin = 0x4000;
		if(velx < 0)
			spin = -spin;
		int a;
		// The angle advances in proportion to velx and dt, then wraps into 0..4095.
		for(a = angle + spin * dt / 1000 * velx / 286720; a >= 0x1000; a -= 0x1000) {
		}
		for(; a < 0; a += 0x1000) {
		}
		angle = a;
	}

	//Segura a sprite no limite da fase
	public void limita_o_x_e_y(int minX, int minY, int maxX, int maxY){
		// Hitting an edge zeroes velocity on that axis. Only the bottom edge marks the sprite as
		// grounded.
		if(x1 < minX){
			x1 = minX;
			velx = 0;
		}else
		if(x1 > (maxX - l))
		{
			x1 = (maxX - l);
			velx = 0;
		}
		if(y1 < minY){
			y1 = minY;
			vely = 0;
		}else
		if(y1 > (maxY - h))
		{
			y1 = (maxY - h);
			vely = 0;
			bloqy = true;
		}
	}

	//Empurra a outra sprite para fora dos lados solidos desta
	public boolean collide(Sprite other) {
		if(solid == 0)
			return false;
		boolean overlapY = true;
		boolean hit = false;
		if(other.y1 > y1 + h - 1)
			overlapY = false;
		else
		if(other.y1 + other.h - 1 < y1)
			overlapY = false;
		if(overlapY) {
			// A side push needs the other sprite to have been fully outside on the previous frame,
			// so one already overlapping is not pushed.
			if((solid & 1) != 0 && other.x1 + other.l > x1 && other.xantes + other.l <= xantes) {
				other.xdefine(x1 - 1);
				hit = true;
			}
			if((solid & 2) != 0 && other.x1 <= x1 + l - 1 && other.xantes > xantes + l - 1) {
				other.x2esquerda(x1 + l);
				hit = true;
			}
		}
		// The bottom edge only stops a sprite that is airborne and was below it on the previous
		// frame.
		if((solid & 8) != 0 && !other.bloqy) {
			boolean overlapX = true;
			if(other.x1 > x1 + l - 1)
				overlapX = false;
			else
			if(other.x1 + other.l - 1 < x1)
				overlapX = false;
			if(overlapX && other.y1 <= y1 + h - 1 && other.yantes > yantes + h - 1) {
				other.ydefine(y1 + h);
				hit = true;
			}
		}
		return hit;
	}

	//Coloca esta sprite em cima de outra se caiu sobre ela
	public void landOn(Sprite molde) {
		if(x1 + l - 1 < molde.x1) return;
		if(x1 > molde.x1 + molde.l - 1) return;
		if(y1 + h < molde.y1) return;
		// The previous feet must have been at or above the previous top, so rising through the
		// sprite does not land on it.
		if(yantes + h > molde.yantes) return;
		// defin clears trazer_dele and sets bloqy, so both must be set after it.
		defin(molde.y1 - 1);
		bloqy = false;
		trazer_dele = molde;
		carrega_trazer_dele = x1 - molde.x1;
		molde.triggerFall();
	}

	public void jump(int vy) {
		// Nothing happens while bloqcima is set.
		if(!bloqcima) {
			trazer_dele = null;
			bloqy = false;
			vely = vy;
		}
	}

	//Reaparece no ponto dado depois do tempo de espera
	public void respawn(int x, int y, int delay) {
		tox = x;
		toy = y;
		state = 20;
		this.delay = delay;
		velx = 0;
		bloqcima = false;
		// -450<<10 is -460800.
		jump(-450 << 10);
	}

	//Plataformas com o bit 1 caem quando pisadas
	private void triggerFall() {
		// Only an idle platform starts to fall, 300 later.
		if((flags & 1) != 0 && state == 0) {
			state = 10;
			timer = 300;
		}
	}

	//Posiciona a sprite com os pes na altura dada
	public void defin(int bottom){
		trazer_dele = null;
		// Example: bottom 100 and h 10 give y1 91, so the last row is 100.
		y1 = bottom - (h - 1);
		vely = 0;
		bloqy = true;
	}
	
	//Corrige o que foi requerido (se a sprite atravessou o teto)
	public void ydefine(int y){
		y1 = y;
		if(vely < 0)
			vely = 0;
		bloqcima = true;
	}

	//Corrige XEsquerda
	public void x2esquerda(int x){
		x1 = x;
		if(velx < 0)
			velx = 0;
		// Keeps the riding offset matching the corrected position, or the next update would snap
		// the sprite back.
		if(trazer_dele != null)
		{
			carrega_trazer_dele = x1 - trazer_dele.x1;
		}
	}

	//Corrige XDireita
	public void xdefine(int x){
		// x is the rightmost column the sprite may occupy.
		x1 = x - (l - 1);
		if(velx > 0)
			velx = 0;
		if(trazer_dele != null){
			carrega_trazer_dele = x1 - trazer_dele.x1;
		}
	}

	//Comportamento dos inimigos
	public void think(int dt, TileMap map, Sprite player) {
		boolean turn = false;
		// Type 3 starts shaking when the player is within 98304 horizontally. After 800 it stops
		// resting and falls, and below the map it gets state -2.
		if(type == 3) {
			int dist = player.x1 - x1;
			if(dist < 0)
				dist = -dist;
			if(bloqy) {
				if(stateTime > 0) {
					stateTime += dt;
					x1 = ini_x + Main.nextRandom() % 682 - 341;
					y1 = ini_y + Main.nextRandom() % 682 - 341;
					if(stateTime > 800)
						bloqy = false;
				} else if(dist < 98304) {
					stateTime = 1;
				}
			}
			if(y1 > map.bottom)
				state = -2;
			return;
		}
		switch(state) {
			case 0:
				// States 1 and 2 walk left and right. A walker starts left once it is on the
				// ground.
				if(bloqy) {
					state = 1;
					velx = -122880;
				}
				break;
			case 1: {
				int ground = map.groundBelow(x1, y1 + h);
				int wall = map.wallLeft(x1 - 1, y1 + h - 1);
				// It turns at a drop or a wall and snaps to a cell boundary. Example: x1 70000
				// becomes 131072.
				if(ground > y1 + h) {
					turn = true;
					x1 = (x1 / 65536 + 1) * 65536;
				} else if(wall >= x1 - 1) {
					turn = true;
					x1 = ((x1 - 1) / 65536 + 1) * 65536;
				}
				if(turn) {
					state = 2;
					velx = 122880;
				}
				break;
			}
			case 2: {
				int ground = map.groundBelow(x1 + l - 1, y1 + h);
				int wall = map.wallRight(x1 + l, y1 + h - 1);
				if(ground > y1 + h) {
					turn = true;
					x1 = ((x1 + l - 1) / 65536 - 1) * 65536;
				} else if(wall <= x1 + l) {
					turn = true;
					x1 = ((x1 + l) / 65536 - 1) * 65536;
				}
				if(turn) {
					state = 1;
					velx = -122880;
				}
				break;
			}
			default:
				break;
		}
		// Type 2 checks every 2000 whether there is room above. If so it stops for 500, then
		// jumps. States 3 and 5 follow leftward walking, 4 and 6 rightward, and landing resumes
		// that direction.
		if(type == 2) {
			stateTime += dt;
			switch(state) {
				case 1:
				case 2:
					if(stateTime >= 2000) {
						int ceiling = map.ceilingAbove(x1, y1 - 1);
						int ceilingRight = map.ceilingAbove(x1 + l - 1, y1 - 1);
						if(ceilingRight > ceiling)
							ceiling = ceilingRight;
						if(y1 - 1 > ceiling) {
							stateTime = 0;
							velx = 0;
							if(state == 1) {
								state = 3;
								return;
							}
							state = 4;
							return;
						}
					}
					break;
				case 3:
				case 4:
					if(stateTime >= 500) {
						jump(-450560);
						if(state == 3) {
							state = 5;
							return;
						}
						state = 6;
						return;
					}
					break;
				case 5:
					if(bloqy) {
						state = 1;
						velx = -122880;
						stateTime = 0;
						return;
					}
					break;
				case 6:
					if(bloqy) {
						state = 2;
						velx = 122880;
						stateTime = 0;
						return;
					}
					break;
				default:
					break;
			}
		}
	}

	//Tira uma vida e da um pulo para tras
	public void hurt() {
		// Dead sprites and those within the 3000 recovery timer take no damage.
		if(state == -1)
			return;
		if(timer > 0)
			return;
		lives--;
		if(lives < 0) {
			state = -1;
			bloqcima = false;
		} else {
			timer = 3000;
		}
		// Knockback keeps about a quarter of the horizontal speed.
		velx >>= 2;
		int vy;
		switch(type) {
			case 0:
				vy = -409600;
				break;
			case 1:
				vy = -225280;
				break;
			default:
				vy = -225280;
				break;
		}
		jump(vy);
	}

	//Detecta as colisoes
	public boolean verflag(Sprite s){
		// Edges are inclusive at l-1 and h-1, so boxes that only touch do not collide.
		if(x1 > s.x1 + s.l - 1)
			return false;
		if(x1 + l - 1 < s.x1)
			return false;
		if(y1 > s.y1 + s.h - 1)
			return false;
		if(y1 + h - 1 < s.y1)
			return false;
		return true;
	}

	private int max(int a, int b) {
		if(a > b)
			return a;
		return b;
	}

	private int min(int a, int b) {
		if(a < b)
			return a;
		return b;
	}
}
